/*
 * Fetches a list of news issues, then the content of one issue, and shows that issue's page images
 * in a ViewPager with previous and next buttons. requestNewsNumberData fills arr_nubmer_data.
 * setNewsData picks an index and calls requestNewsData, whose response is parsed into map_news
 * under the issue number and then drawn by setNewsViewDisplay. The date button runs that chain
 * again for another index through doSelectDate. The list-mode and read buttons pass the cached
 * content of the current issue to other fragments; the read button also passes the issue's date
 * and the 1-based page held in currentIdx.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.com.fommii.fmalertlib.FMAlertView;
import library.com.fommii.fmdatetimelib.FMDateTimeHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends MyFragment {

    /**
     * Sentinel passed to setNewsData meaning the current reading_number_index is kept; it is only
     * compared and never used as an index.
     */
    private static int        V_ON_REQUEST    = 999999990;


    private Activity                        act                     = null;
    private NewsPagerAdapter                mAdapter                = null;
    private ViewPager                       mPager                  = null;
    /**
     * One DataObject per issue with "number" and "date", in the order the server returned them;
     * the date picker lists them in the same order, so a picker position is an index into this
     * list.
     */
    private List<DataObject>                arr_nubmer_data         = new ArrayList<>();
    /**
     * Parsed content of each issue whose content request succeeded, keyed by the issue number as a
     * string; an issue has no entry here until its response has been parsed.
     */
    private HashMap<String, DataObject>     map_news                = new HashMap<String, DataObject>();
    /**
     * Assigned only in requestNewsData, so it stays null until the first content request is sent.
     */
    private ProgressDialog                  dialog                  = null;
    /**
     * Index into arr_nubmer_data of the issue being shown; parseGetNewsNumberData resets it to 0
     * when a new list is too short for it.
     */
    private int                             reading_number_index    = 0;
    /**
     * 1-based number of the visible page (pager position + 1), handed to NewsPagerFragment as the
     * page to open.
     */
    private int                             currentIdx              = 0;

    private Button btn_date_select  = null;
    private Button btn_go_read      = null;
    private Button btn_prev         = null;
    private Button btn_next         = null;








    @Override
    protected void viewDidAppear(final ViewGroup container) {
        super.viewDidAppear(container);
        fragmentBar.setVisibility(View.GONE);

        act = this.getActivity();

        // Starts on page 1, matching the pager position 0 that setNewsViewDisplay selects.
        currentIdx = 1;

        View btn_listmode = container.findViewById(R.id.btn_listmode);
        btn_listmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsListModeFragment fragment = (NewsListModeFragment) new NewsListModeFragment().setLayoutResourceId(R.layout.layout_listmode);
                fragment.isInit = true;

                // Does nothing until the issue list and the current issue's content have arrived.
                if (arr_nubmer_data.size() <= reading_number_index)return;
                String number = arr_nubmer_data.get(reading_number_index).getVariable("number").toString();
                if (map_news.get(number) == null)return;
                fragment.setVariable("data", map_news.get(number));
                getFragmentActivity().pushFragment(fragment, false);
            }
        });

        btn_prev = container.findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPager == null)return;
                // ViewPager clamps setCurrentItem to its valid range, so currentIdx is read back
                // from the pager rather than computed; on the first page, pressing previous leaves
                // it at 1.
                mPager.setCurrentItem(mPager.getCurrentItem()-1);
                currentIdx = mPager.getCurrentItem()+1;
            }
        });
        btn_next = container.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPager == null)return;
                mPager.setCurrentItem(mPager.getCurrentItem()+1);
                currentIdx = mPager.getCurrentItem()+1;
            }
        });


        btn_date_select = container.findViewById(R.id.btn_date);
        btn_date_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSelectDate();
            }
        });

        btn_go_read = container.findViewById(R.id.btn_goRead);
        btn_go_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsPagerFragment fragment = (NewsPagerFragment) new NewsPagerFragment().setLayoutResourceId(R.layout.layout_news_pager);
                // Does nothing until the issue list and the current issue's content have arrived.
                if (arr_nubmer_data.size() <= reading_number_index)return;
                // The date is passed on as received, in the "yyyy-MM-dd" form that
                // setNewsViewDisplay parses.
                String number = arr_nubmer_data.get(reading_number_index).getVariable("number").toString();
                String date = arr_nubmer_data.get(reading_number_index).getVariable("date").toString();
                if (map_news.get(number) == null)return;
                fragment.setPagerData(map_news.get(number));
                fragment.setDataDate(date);
                fragment.setIdx(currentIdx);
                getFragmentActivity().pushFragment(fragment, false);
            }
        });

        btn_date_select.setText("");

        // parseGetNewsNumberData appends to the list, so clearing it here keeps issues from being
        // listed twice when the fragment appears again; the cache is emptied too, so content is
        // fetched afresh.
        if (arr_nubmer_data == null){
            arr_nubmer_data = new ArrayList<DataObject>();
        }else{
            arr_nubmer_data.clear();
        }

        if (map_news == null){
            map_news = new HashMap<String, DataObject>();
        }else{
            map_news.clear();
        }

        requestNewsNumberData();

    }


    /**
     * Requests the issue list with a POST that carries no parameters. On code 200 the raw response
     * is first saved through Constants and then parsed back from there, so the save must come
     * before parseGetNewsNumberData; the content request for the current index follows. Code 100
     * shows the reason and calls AccountManager's clearLogData when confirmed, and other codes
     * only show the reason. On a failed or missing connection an alert appears whose second button
     * repeats this whole request.
     */
    private void requestNewsNumberData (){

        String url = String.format("%s%s", Constants.API_DOMAIN, Constants.API_GET_NEWS_NUMBER);

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(url);
        requestObject.setMethod(RequestObject.METHOD.POST);

        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    // The null check is needed because this request can finish before
                    // requestNewsData has ever created the dialog.
                    if(dialog != null)dialog.cancel();
                    try {
                        JSONObject json = new JSONObject(requestHandler.getReceiveString());
                        if (json.getInt("code") == 200) {
                            Constants.setNewsNumberDataString(act, requestHandler.getReceiveString());
                            parseGetNewsNumberData();
                            setNewsData(V_ON_REQUEST);
                        } else if (json.getInt("code") == 100) {
                            Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountManager.instance().clearLogData(act);
                                }
                            }, null).show();
                        }else {
                            Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }, null).show();
                        }
                    } catch (Exception ex) {
                        // A response that is not JSON, or that lacks "code" or "reason", ends here
                        // with a log entry and no alert.
                        Log.e("Alvin", "Exception : " + ex.toString());
                    }
                }
                if (requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {

                    if(dialog != null)dialog.cancel();

                    Constants.ErrorAlertDialog(act, "提示", "請確認您的連線狀態!", null, "重試",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestNewsNumberData();
                                }
                            }
                    ).show();
                }
            }
        });

        handler.request(requestObject);
    }

    /**
     * Fetches the content of the issue at reading_number_index, so the list must be non-empty and
     * the index in range; setNewsData and parseGetNewsNumberData keep to that. The number is
     * captured before sending and becomes the cache key when the response arrives. A progress
     * dialog stays up until the request finishes or fails, and the first button of the failure
     * alert calls this method again, which shows a fresh dialog.
     */
    private void requestNewsData(){

        dialog = Constants.ProgressDialog(act, "資料處理中...請稍候");
        dialog.show();

        final String number = arr_nubmer_data.get(reading_number_index).getVariable("number").toString();

        String url = String.format("%s%s", Constants.API_DOMAIN, Constants.API_GET_NEWS);

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(url);
        requestObject.setMethod(RequestObject.METHOD.POST);

        requestObject.addParameter("token", AccountManager.getToken(act));
        requestObject.addParameter("number", number);


        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    // No null check here, because the dialog was created at the start of this same
                    // call.
                    dialog.cancel();
                    try {
                        Log.e("Jerry", "receive:" + requestHandler.getReceiveString());
                        JSONObject json = new JSONObject(requestHandler.getReceiveString());
                        if (json.getInt("code") == 200) {

                            JSONObject object = json.getJSONObject("data");
                            // Parsing stores the issue into map_news, and setNewsViewDisplay then
                            // reads that entry back through reading_number_index.
                            parseGetNewsData(object, number);
                            setNewsViewDisplay();
                        } else if (json.getInt("code") == 100) {
                            Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountManager.instance().clearLogData(act);
                                }
                            }, null).show();
                        }else {
                            Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }, null).show();
                        }
                    } catch (Exception ex) {
                        Log.e("Alvin", "Exception : " + ex.toString());
                    }
                }
                if (requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態!", "重試", "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestNewsData();
                                }
                            },
                            null
                    ).show();
                }
            }
        });

        handler.request(requestObject);
    }

    /**
     * Reads the issue list back from the string saved through Constants rather than from the
     * response object, and appends one DataObject per "data" entry. An entry lacking "number" or
     * "date" makes item.get throw, so only the entries before it are added and the index check
     * below is skipped.
     */
    private void parseGetNewsNumberData(){
        try{
            String string = Constants.getNewsNumberDataString(act);
            JSONObject object = new JSONObject(string);
            JSONArray data = object.getJSONArray("data");
            String[] KEY_LIST = {"number", "date"};
            for (int i = 0; i < data.length(); i++){
                DataObject obj = new DataObject();
                JSONObject item = data.getJSONObject(i);
                for (String key : KEY_LIST){
                    obj.setVariable(key, item.get(key));
                }
                arr_nubmer_data.add(obj);
            }
            // Keeps the index valid for requestNewsData: if the index was 3 and the new list has 2
            // issues, size 2 <= 3, so it falls back to 0.
            if (arr_nubmer_data.size() <= reading_number_index) reading_number_index = 0;

        }catch (Exception ex){
            Log.e("Alvin", "parse data error =" + ex.toString());
        }
    }

    /**
     * Turns one issue's "data" object into a DataObject tree. "paper_img" becomes a list of image
     * URL strings. "list" becomes a list of versions, each with "version" and "paper_news" items
     * that hold the KEY_NEWS_LIST fields plus an "img" list of url/img_description objects.
     * map_news is written only at the end, so a missing required array or field leaves this issue
     * out of the cache.
     */
    private void parseGetNewsData(JSONObject jsonObject, String key){
        try{
            String[] KEY_NEWS_LIST = {"news_id", "news_date", "category", "title", "cover", "read_all", "description", "content", "news_url", "saved", "button", "audio"};
            String[] KEY_IMG = {"url", "img_description"};

            DataObject obj = new DataObject();
            JSONArray paper_img = jsonObject.getJSONArray("paper_img");
            List<String> paper_img_array = new ArrayList<>();
            for (int i = 0; i < paper_img.length(); i++){
                String url = paper_img.getString(i);
                paper_img_array.add(url);
            }
            obj.setVariable("paper_img", paper_img_array);

            List<DataObject> list_array = new ArrayList<>();
            JSONArray list = jsonObject.getJSONArray("list");
            for (int i = 0; i < list.length(); i++){
                DataObject item = new DataObject();
                JSONObject _list = list.getJSONObject(i);
                item.setVariable("version", _list.get("version"));

                List<DataObject> paper_news_array = new ArrayList<>();
                JSONArray paper_news = _list.getJSONArray("paper_news");
                for (int j = 0; j < paper_news.length(); j++){
                    JSONObject _paper_news = paper_news.getJSONObject(j);

                    DataObject new_item = new DataObject();
                    for (String list_key : KEY_NEWS_LIST){
                        // Optional article fields: a missing key or a JSON null is stored as null
                        // instead of throwing, unlike "img", "version" and the image keys, which
                        // are required.
                        if(_paper_news.isNull(list_key) || !_paper_news.has(list_key)){
                            new_item.setVariable(list_key, null);
                        }else {
                            new_item.setVariable(list_key, _paper_news.get(list_key));
                        }
                    }
                    JSONArray img = _paper_news.getJSONArray("img");
                    List<DataObject> img_array = new ArrayList<>();
                    for (int k = 0; k < img.length(); k ++){
                        DataObject img_item = new DataObject();
                        JSONObject img_json = img.getJSONObject(k);
                        for (String img_key : KEY_IMG){
                            img_item.setVariable(img_key, img_json.get(img_key));
                        }
                        img_array.add(img_item);
                    }
                    new_item.setVariable("img", img_array);

                    paper_news_array.add(new_item);
                }
                item.setVariable("paper_news", paper_news_array);

                list_array.add(item);

            }
            obj.setVariable("list", list_array);


            // Keyed by the issue number captured in requestNewsData, the same string that the
            // buttons and setNewsViewDisplay look up.
            map_news.put(key, obj);

        }catch (Exception ex){
            Log.e("Alvin", "parse data error =" + ex.toString());
        }
    }

    /**
     * index is a picker position from doSelectDate, or V_ON_REQUEST to keep the current one;
     * nothing is requested for a null or empty list.
     */
    private void setNewsData(int index){
        if (arr_nubmer_data == null)return;
        if (arr_nubmer_data.size() == 0)return;

        if (index != V_ON_REQUEST)   this.reading_number_index = index;
        requestNewsData();
    }

    /**
     * Draws the issue at reading_number_index from map_news. The date button shows the issue's
     * date, converted through Unix time from "yyyy-MM-dd" into the year/month/day display pattern.
     * A new NewsPagerAdapter over the issue's "paper_img" URLs replaces the pager's adapter and
     * page 0 is selected. Button visibility is set below from whether any images exist, and the
     * page listener adjusts it as pages scroll.
     */
    private void setNewsViewDisplay(){
        String number = arr_nubmer_data.get(reading_number_index).getVariable("number").toString();
        String date = arr_nubmer_data.get(reading_number_index).getVariable("date").toString();

        DataObject data = map_news.get(number);

        String convert_data = FMDateTimeHandler.convertUnixToDataFormat(FMDateTimeHandler.convertFormatDateTime2UnixTime(date, "yyyy-MM-dd"), "yyyy年MM月dd日");
        btn_date_select.setText(convert_data);

        List<String> images = (List<String>) data.getVariable("paper_img");
        mAdapter = new NewsPagerAdapter(images, act);
        mPager = view.findViewById(R.id.item_pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);

        // The pager is the same for every issue: the earlier issue's listener goes first.
        mPager.clearOnPageChangeListeners();
        // Hides previous on the first page and next on the last, shows both otherwise, and keeps
        // currentIdx 1-based. With getCount() 5, position 4 equals getCount()-1, so next hides and
        // currentIdx becomes 5. With a single page, position 0 takes the first branch, so only
        // next shows.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                btn_prev.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.VISIBLE);
                if (position == 0){
                    btn_prev.setVisibility(View.GONE);
                    btn_next.setVisibility(View.VISIBLE);
                }else if (position == mAdapter.getCount()-1){
                    btn_prev.setVisibility(View.VISIBLE);
                    btn_next.setVisibility(View.GONE);
                }
                currentIdx = position+1;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // No images means no pages, so both arrows are hidden.
        if (images == null || images.size() == 0){
            btn_next.setVisibility(View.GONE);
            btn_prev.setVisibility(View.GONE);
        }else {
            btn_next.setVisibility(View.VISIBLE);
            btn_prev.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lists every issue date in the same display format as the date button, in arr_nubmer_data
     * order, so the chosen position which goes straight to setNewsData as the new index; cancel
     * only dismisses the dialog.
     */
    private void doSelectDate(){
        List<String> arr = new ArrayList<>();
        for (DataObject obj : arr_nubmer_data){
            String date = obj.getVariable("date").toString();
            String convert_data = FMDateTimeHandler.convertUnixToDataFormat(FMDateTimeHandler.convertFormatDateTime2UnixTime(date, "yyyy-MM-dd"), "yyyy年MM月dd日");
            arr.add(convert_data);
        }
        FMAlertView.AlertWithMultipleSelect(
                act,
                "日期選擇",
                arr,
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNewsData(which);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void viewDidDisappear(ViewGroup container) {
        super.viewDidDisappear(container);
        // Releases the image views the adapter collected; mAdapter stays null if no issue was ever
        // displayed.
        if(mAdapter!=null)mAdapter.clearImageMemory();
    }
}
