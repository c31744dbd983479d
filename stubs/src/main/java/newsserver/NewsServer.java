// Stand-in for the app's news server (the real one can't be had): answers the app's API from the
// data file news-data.json beside this class, on this machine only. It keeps the tokens of
// logged-in users and each user's saved articles, filters search results and pages every list.
// Form-encoded POST parameters in; JSON out: {"code":200,"data":...} or {"code":n,"reason":"..."}.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class NewsServer {
    private final String base;
    private final JSONObject data;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, LinkedList<Integer>> saved = new HashMap<>();
    private final Set<String> subscribers = new HashSet<>();
    private HttpServer server;

    /** baseUrl: the app's API_DOMAIN, such as http://127.0.0.1:18080/ */
    public NewsServer(String baseUrl) throws IOException {
        base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        try (InputStream in = NewsServer.class.getResourceAsStream("news-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("news-data.json: " + e, e);
        }
    }

    public NewsServer start() throws IOException {
        URI uri = URI.create(base);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Subscription check: nobody subscribes unless this is called (as unpaid by default). */
    public synchronized void setSubscriber(String account, boolean subscriber) {
        if (subscriber) subscribers.add(account);
        else subscribers.remove(account);
    }

    /** Ends every login of the account, as when it is logged in elsewhere. */
    public synchronized void revokeTokens(String account) {
        tokens.values().removeIf(a -> a.optString("account").equals(account));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("/img/")) {
            body = placeholderPng(path.hashCode());
            type = "image/png";
        } else if (path.endsWith(".pdf")) {
            body = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
            type = "application/pdf";
        } else if (path.startsWith("/page/")) {
            body = ("<html><body><h1>" + path.substring(6) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (path.startsWith("/api/")) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject reply;
            try {
                reply = api(path.substring(5), form);
            } catch (Exception e) {
                reply = error(500, e.toString());
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject api(String name, Map<String, String> form) throws Exception {
        if (name.equals("login")) return login(form.get("account"), form.get("password"));
        if (name.equals("news_number")) {
            JSONArray list = new JSONArray();
            for (JSONObject issue : issuesByDate()) {
                list.put(new JSONObject().put("number", issue.getInt("number")).put("date", issue.getString("date")));
            }
            return ok(list);
        }
        String token = form.get("token");
        JSONObject user = token == null ? null : tokens.get(token);
        boolean anonymous = token == null || token.isEmpty();
        if (name.equals("news") || name.equals("search")) {
            if (user == null && !anonymous) return error(100, "登入已逾時，請重新登入");
            return name.equals("news") ? issue(user, form.get("number")) : search(user, form);
        }
        if (user == null) return error(100, "登入已逾時，請重新登入");
        String account = user.getString("account");
        LinkedList<Integer> mine = saved.computeIfAbsent(account, a -> new LinkedList<>());
        switch (name) {
            case "check_login":
                return ok(true);
            case "save_news": {
                int id = Integer.parseInt(form.get("news_id"));
                if (article(id) == null) return error(404, "找不到這篇文章");
                if (mine.contains(id)) return error(300, "這篇文章已儲存過了");
                mine.addFirst(id);
                return ok(true);
            }
            case "remove_news":
                if (!mine.remove(Integer.valueOf(Integer.parseInt(form.get("news_id"))))) return error(404, "這篇文章未被儲存");
                return ok(true);
            case "saved_news": {
                List<JSONObject> rows = new ArrayList<>();
                for (int id : mine) rows.add(article(user, article(id)));
                return ok(page(rows, form, "save_id", null));
            }
            case "read":
                return read(user, form);
            default:
                return error(404, "unknown api " + name);
        }
    }

    private JSONObject login(String account, String password) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("account").equals(account) && a.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, a);
                return ok(new JSONObject().put("token", token).put("name", a.getString("name")).put("img_url", base + a.getString("img_url")));
            }
        }
        return error(201, "帳號或密碼錯誤");
    }

    private JSONObject issue(JSONObject user, String number) throws Exception {
        for (JSONObject issue : issuesByDate()) {
            if (!String.valueOf(issue.getInt("number")).equals(number)) continue;
            JSONArray images = new JSONArray();
            JSONArray paperImg = issue.getJSONArray("paper_img");
            for (int i = 0; i < paperImg.length(); i++) images.put(base + paperImg.getString(i));
            JSONArray list = new JSONArray();
            JSONArray versions = issue.getJSONArray("versions");
            for (int v = 0; v < versions.length(); v++) {
                JSONArray ids = versions.getJSONObject(v).getJSONArray("news");
                JSONArray news = new JSONArray();
                for (int i = 0; i < ids.length(); i++) news.put(article(user, article(ids.getInt(i))));
                list.put(new JSONObject().put("version", versions.getJSONObject(v).getInt("version")).put("paper_news", news));
            }
            return ok(new JSONObject().put("paper_img", images).put("list", list));
        }
        return error(404, "找不到這一期");
    }

    private JSONObject search(JSONObject user, Map<String, String> form) throws Exception {
        String keyword = form.getOrDefault("keyword", "").trim();
        if (keyword.isEmpty()) return error(400, "請輸入關鍵字");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.getJSONObject(i);
            if (a.getString("title").contains(keyword) || a.getString("description").contains(keyword)) rows.add(article(user, a));
        }
        return ok(page(rows, form, "search_id", null));
    }

    private JSONObject read(JSONObject user, Map<String, String> form) throws Exception {
        JSONArray items = data.getJSONObject("reading").getJSONArray(form.getOrDefault("type", ""));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONArray item = items.getJSONArray(i);
            JSONObject a = article(user, article(item.getInt(0)));
            JSONObject row = new JSONObject();
            for (String key : new String[]{"news_id", "news_date", "category", "title", "button", "audio"}) row.put(key, a.get(key));
            rows.add(row.put("version", item.getInt(1)).put("page", item.getString(2)));
        }
        // Type 2 (new person) is shown by volume: no volume is split across pages.
        JSONArray page = page(rows, form, "read_id", "2".equals(form.get("type")) ? "version" : null);
        JSONArray list = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject row = page.getJSONObject(i);
            int version = (Integer) row.remove("version");
            if (list.length() == 0 || list.getJSONObject(list.length() - 1).getInt("version") != version) {
                list.put(new JSONObject().put("version", version).put("news", new JSONArray()));
            }
            list.getJSONObject(list.length() - 1).getJSONArray("news").put(row);
        }
        return ok(new JSONObject().put("list", list));
    }

    /**
     * One page of rows, data_num a page; each row gets the page it is on under idKey and the
     * number of pages as total_page; idKey in the form names the page already shown. With a
     * volumeKey, a page ends at a volume's end: a volume that does not fit starts the next page.
     */
    private static JSONArray page(List<JSONObject> rows, Map<String, String> form, String idKey, String volumeKey) throws Exception {
        int size = Math.max(1, Integer.parseInt(form.getOrDefault("data_num", "10")));
        int shown = form.containsKey(idKey) ? Integer.parseInt(form.get(idKey)) : 0;
        List<List<JSONObject>> pages = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            List<JSONObject> last = pages.isEmpty() ? null : pages.get(pages.size() - 1);
            int volume = 1;
            if (volumeKey != null && i > 0 && !rows.get(i).get(volumeKey).equals(rows.get(i - 1).get(volumeKey))) {
                while (i + volume < rows.size() && rows.get(i + volume).get(volumeKey).equals(rows.get(i).get(volumeKey))) volume++;
            }
            if (last == null || last.size() + volume > size) pages.add(last = new ArrayList<>());
            last.add(rows.get(i));
        }
        JSONArray page = new JSONArray();
        if (shown < pages.size()) {
            for (JSONObject row : pages.get(shown)) page.put(row.put(idKey, shown + 1).put("total_page", pages.size()));
        }
        return page;
    }

    private JSONObject article(int id) throws Exception {
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getInt("news_id") == id) return articles.getJSONObject(i);
        }
        return null;
    }

    /** An article as the app reads it, for this user. */
    private JSONObject article(JSONObject user, JSONObject a) throws Exception {
        String account = user == null ? null : user.getString("account");
        JSONArray images = new JSONArray();
        JSONArray img = a.getJSONArray("img");
        for (int i = 0; i < img.length(); i++) {
            images.put(new JSONObject().put("url", base + img.getJSONObject(i).getString("url")).put("img_description", img.getJSONObject(i).getString("img_description")));
        }
        boolean audio = a.has("audio");
        return new JSONObject()
                .put("news_id", a.getInt("news_id")).put("news_date", a.getString("news_date"))
                .put("category", a.getString("category")).put("title", a.getString("title"))
                .put("cover", base + a.getString("cover")).put("read_all", account != null && subscribers.contains(account))
                .put("description", a.getString("description")).put("content", a.getString("content"))
                .put("news_url", base + "/news/" + a.getInt("news_id"))
                .put("saved", account != null && saved.getOrDefault(account, new LinkedList<>()).contains(a.getInt("news_id")))
                .put("button", audio).put("audio", audio ? base + a.getString("audio") : JSONObject.NULL)
                .put("img", images);
    }

    private List<JSONObject> issuesByDate() throws Exception {
        List<JSONObject> issues = new ArrayList<>();
        JSONArray all = data.getJSONArray("issues");
        for (int i = 0; i < all.length(); i++) issues.add(all.getJSONObject(i));
        issues.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return issues;
    }

    private static JSONObject ok(Object value) throws Exception {
        return new JSONObject().put("code", 200).put("data", value);
    }

    private static JSONObject error(int code, String reason) {
        try {
            return new JSONObject().put("code", code).put("reason", reason);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A plain 64x64 PNG in one colour taken from the name, standing in for every image. */
    private static byte[] placeholderPng(int seed) throws IOException {
        int size = 64;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int p = y * (size * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (96 + (seed & 0x7f));
                raw[p + 1] = (byte) (96 + ((seed >> 8) & 0x7f));
                raw[p + 2] = (byte) (96 + ((seed >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
