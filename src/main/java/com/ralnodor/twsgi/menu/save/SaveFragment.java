/*
 * Shows the logged-in user's saved articles in a swipe-to-delete list with paging, pull-to-refresh
 * and a local title filter. viewDidAppear wires the views, empties both lists and, when logged in,
 * requests the first page. Each response is parsed into arr_org_save, the full loaded set, and
 * arr_save, the shown set, is rebuilt as a copy of it; doSearch later narrows arr_save from
 * arr_org_save without a server call. lastSaveID is the paging cursor, reset to 0 by viewDidAppear
 * and onRefresh so the next request starts over. A delete is confirmed, posted by news_id, and on
 * success reloads everything through onRefresh.
 */
package com.ralnodor.twsgi.menu.save;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.fommii.android.framework.ui.FMIndexPath;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.menu.news.NewsDetailFragment;

import java.util.ArrayList;
import java.util.List;

import library.com.fommii.fmaudiolib.FMAudioHandler;
import library.com.fommii.fmdeleteitemlistview.FMDeleteItemListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveFragment extends MyFragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {
    private Button btn_search = null ;
    private EditText edit_keyword = null ;

    private FMDeleteItemListView list_save = null ;
    /**
     * Rows drawn by list_save; getItemView and the click handlers index into whatever it holds at
     * that moment, so it must be replaced or cleared together with reloadData.
     */
    private List<DataObject> arr_save = new ArrayList<>();
    /**
     * Every row loaded since the last reset, in response order; doSearch filters from here, so
     * clearing the keyword restores the whole loaded set.
     */
    private List<DataObject> arr_org_save = new ArrayList<>();
    /**
     * save_id of the last parsed row, sent as the cursor for the next page; 0 means start from the
     * beginning, and then no save_id parameter is sent.
     */
    private int lastSaveID = 0 ;
    /**
     * total_page of the last parsed row; onScrollStateChanged stops paging when it equals
     * lastSaveID.
     */
    private int totalpages = 0 ;
    private Activity act = null ;
    private View footerView = null ;
    /**
     * Set by onScroll when the last item is in view, and cleared only once a page request is
     * issued.
     */
    private boolean isLastRow = false ;
    SwipeRefreshLayout mSwipeLayout = null ;
    private Dialog introDialog = null ;


    @Override
    protected void viewDidAppear(ViewGroup rootView) {
        super.viewDidAppear(rootView);
        this.fragmentBar.setVisibility(View.GONE);
        // Cached for the list callbacks and request listeners that run later.
        act = getActivity();

        btn_search = rootView.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_listener);
        edit_keyword = rootView.findViewById(R.id.edit_keyword);
        edit_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs the filter; returning false leaves the
                // event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                }
                return false;
            }
        });

        list_save = view.findViewById(R.id.list_save);

        // 設置代理
        list_save.delegate = new FMDeleteItemListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View itemView, FMIndexPath indexPath) {
                NewsDetailFragment fragement = (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
                // indexPath.row indexes arr_save, the shown and possibly filtered list, so the
                // tapped row's own data is passed to the detail screen.
                fragement.setDetailData(arr_save.get(indexPath.row));
                getFragmentActivity().pushFragment(fragement, true);
            }
        };

        // 設置資料來源
        list_save.dataSource = new FMDeleteItemListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(FMDeleteItemListView.FMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(FMDeleteItemListView.FMBaseAdapter adapter, int section) {
                return arr_save.size();
            }

            @Override
            public View getItemView(FMDeleteItemListView listview, View convertView, FMIndexPath indexPath) {
                // A recycled row already carries its holder in its tag, so findViewById runs once
                // per inflated row.
                if (convertView == null) {
                    convertView = act.getLayoutInflater().inflate(R.layout.cell_save, null);

                    holder = new ListSaveViewHolder();

                    holder.txt_title = convertView.findViewById(R.id.txt_title);
                    holder.txt_cate = convertView.findViewById(R.id.txt_cate);

                    convertView.setTag(holder);

                } else {
                    holder = (ListSaveViewHolder) convertView.getTag();
                }

                DataObject data = arr_save.get(indexPath.row);
                // parseData stores a missing title or category as null, and TextView.setText(null)
                // shows empty text.
                holder.txt_title.setText((String) data.getVariable("title"));
                holder.txt_cate.setText((String) data.getVariable("category"));

                return convertView;
            }

            @Override
            public View getSectionView(FMDeleteItemListView listview, View convertView, int section) {
                return null;
            }
        };
        list_save.setOnScrollListener(this);
        list_save.setDelButtonClickListener(new FMDeleteItemListView.DelButtonClickListener() {
            @Override
            public void clickHappend(final int index) {

                // Only the confirm button triggers the delete; the row is looked up in arr_save
                // when the user confirms, not when the delete button is tapped.
                Constants.ErrorAlertDialog(act, "提示", "您確定要刪除此篇文章？", "確定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DataObject data = arr_save.get(index);
                        reqeustDeleteData(data.getVariable("news_id").toString());

                    }
                },null).show();

                Log.e("Robin", "按到我了");
            }
        });

        // Guarded so repeated appearances of the fragment don't add a second footer; it stays
        // hidden except while a further page loads.
        if (footerView == null) {
            footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
            // Not selectable: a tap on the loading row has no article to open.
            list_save.addFooterView(footerView, null, false);
            footerView.setVisibility(View.GONE);
        }

        mSwipeLayout = view.findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);

        // Both lists are emptied and the cursor reset so each appearance reloads from the first
        // page instead of appending to old rows.
        if (arr_save == null) {
            arr_save = new ArrayList<DataObject>();
        } else {
            arr_save.clear();
        }
        if (arr_org_save == null) {
            arr_org_save = new ArrayList<DataObject>();
        } else {
            arr_org_save.clear();
        }
        lastSaveID = 0 ;
        totalpages = 0 ;
        // The list is told at once, as it draws from arr_save (its view stays between appearances).
        list_save.reloadData();

        if(AccountManager.isLogin(getActivity())) {
            requestSaveData(true);
        }

        // showIntro's close button stores accessIntro, after which this check stays false and the
        // intro is not shown again.
        if(AccountManager.instance().isLogin(getActivity()) && Constants.get(getActivity(),"accessIntro") == null){
            showIntro();
        }

    }

    /**
     * Posts the token, the page size GetDataCounts (10) and, after the first page, the save_id
     * cursor; isrefresh only decides whether a blocking progress dialog is shown, since paging
     * shows the footer instead.
     */
    private void requestSaveData(final boolean isrefresh) {
        if (isrefresh){
            dialog = Constants.ProgressDialog(act,"資料載入中...請稍候");
            dialog.show();
        }

        String request_url = String.format("%s%s",Constants.API_DOMAIN,Constants.API_GET_SAVE_NEWS);
        RequestHandler requestHandler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(request_url);
        requestObject.setMethod(RequestObject.METHOD.POST);

        String token = AccountManager.getToken(act);

        // Example: the first request sends no save_id; if that page's last row has save_id 57, the
        // next scroll-to-end request sends save_id=57.
        if (lastSaveID != 0) {
            requestObject.addParameter("save_id", String.format("%d", lastSaveID));
        }
        requestObject.addParameter("token", token);
        requestObject.addParameter("data_num", String.format("%d", GetDataCounts));


        requestHandler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                // All loading indicators are cleared before the body is parsed, so they also end
                // when parsing fails.
                if (status == RequestStatus.Finish) {
                    if(dialog != null){
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    JSONObject tmp = null;
                    try {


                        tmp = new JSONObject(handler.getReceiveString());
                        int code = tmp.getInt("code");
                        // 200 appends the page and redraws; 100 shows the reason and clears login
                        // data when the user taps OK; any other code only shows the reason.
                        if (code == 200) {
                            JSONArray array = tmp.getJSONArray("data");
                            parseData(array);
                            list_save.reloadData();

                        } else if(code == 100){
                            Constants.ErrorAlertDialog(act,"提示",tmp.getString("reason"),"確定",null,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountManager.instance().clearLogData(act);
                                }
                            },null).show();
                        } else {
                            Constants.ErrorAlertDialog(act,"提示",tmp.getString("reason"),"確定",null,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },null).show();
                        }

                    } catch (Exception ex) {
                        Log.e("Robin", "Exception : " + ex.toString());
                    }
                }
                // Retry repeats the call with the same isrefresh; the cursor is unchanged, so the
                // same page is requested again.
                if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    if(dialog != null){
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    Constants.ErrorAlertDialog(act,"提示","請確認您的網路連線狀態!","重試","取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestSaveData(isrefresh);
                        }
                    },null).show();
                }
            }
        });

        requestHandler.request(requestObject);
    }

    /**
     * Sends the token and news_id to the remove endpoint behind a progress dialog.
     */
    private void reqeustDeleteData(final String news_id){

        dialog = Constants.ProgressDialog(act,"資料處理中...請稍候");
        dialog.show();

        String request_url = String.format("%s%s",Constants.API_DOMAIN,Constants.API_DO_REMOVE_NEWS);
        final RequestHandler requestHandler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(request_url);
        requestObject.setMethod(RequestObject.METHOD.POST);
        String token = AccountManager.getToken(act);

        requestObject.addParameter("token", token);
        requestObject.addParameter("news_id", news_id);

        requestHandler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    dialog.cancel();
                    JSONObject tmp = null;
                    try {


                        tmp = new JSONObject(handler.getReceiveString());
                        int code = tmp.getInt("code");
                        if (code == 200) {
                            // On success the list is not edited locally: onRefresh rebuilds both
                            // lists and the cursor from the server's first page.
                            onRefresh();
                        } else if(code == 100){
                            Constants.ErrorAlertDialog(act,"提示",tmp.getString("reason"),"確定",null,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountManager.instance().clearLogData(act);
                                }
                            },null).show();
                        } else {
                            Constants.ErrorAlertDialog(act,"提示",tmp.getString("reason"),"確定",null,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },null).show();
                        }

                    } catch (Exception ex) {
                        Log.e("Robin", "Exception : " + ex.toString());
                    }
                }
                if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act,"提示","請確認您的網路連線狀態!","重試","取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reposts the same news_id.
                            reqeustDeleteData(news_id);
                        }
                    },null).show();
                }
            }
        });

        requestHandler.request(requestObject);
    }

    /* Data Parse */
    private void parseData(JSONArray arr){

        String[] newList_key = { "save_id", "news_id", "news_date", "category", "title", "cover", "read_all", "description","content","news_url","total_page","saved","button","audio"};
        String[] newImg_key = {"url","img_description"};
        try {
            for (int i = 0; i < arr.length(); i++) {
                DataObject data = new DataObject();
                JSONObject obj = arr.getJSONObject(i);

                for (String key : newList_key) {
                    // Keys that are absent or JSON null are stored as null, so every row carries
                    // the same key set.
                    if ((obj.isNull(key) == false) && (obj.has(key) == true)) {
                        data.setVariable(key, obj.get(key));
                    } else {
                        data.setVariable(key, null);
                    }
                }

                // Both the img array and each image key must be present; otherwise the exception
                // ends the loop at the catch, rows parsed before it stay in arr_org_save, and
                // arr_save is not rebuilt.
                JSONArray imgs = obj.getJSONArray("img");
                List<DataObject> objs = new ArrayList<>();

                for(int j = 0 ; j < imgs.length() ; j++){
                    JSONObject img = imgs.getJSONObject(j);
                    DataObject imgObj = new DataObject();

                    for(String key : newImg_key){
                        imgObj.setVariable(key,img.get(key));
                    }

                    objs.add(imgObj);
                }
                data.setVariable("img",objs);

                arr_org_save.add(data);

                // Taken from each row in turn, so after the loop both hold the last row's values;
                // a row without save_id or total_page also ends parsing at the catch.
                lastSaveID = Integer.parseInt(data.getVariable("save_id").toString());
                totalpages = Integer.parseInt(data.getVariable("total_page").toString());

            }

            arr_save = new ArrayList<>(arr_org_save);

        } catch (Exception ex) {
            Log.e("Robin", "parse data error =" + ex.toString());
        }

    }

    /* OnScroll Listener Interface */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is enabled only at the very top: first item visible and its top edge at
        // or below the list top. Example: first item 0 but scrolled 20px up gives top −20, so the
        // gesture scrolls the list instead.
        if (mSwipeLayout != null) {
            int topRowVerticalPosition = (list_save == null || list_save.getChildCount() == 0) ? 0 : list_save.getChildAt(0).getTop();
            mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
        }
        // Example: items 6 to 9 visible of 10 gives 6 + 4 = 10, so the end is reached; the size
        // check keeps an empty list from counting.
        if((visibleItemCount + firstVisibleItem) == totalItemCount && totalItemCount > 0){
            isLastRow = true ;
        }
        // Scrolling back to the first item keeps the last nonzero position.
        if(firstVisibleItem != 0){
            listPos = firstVisibleItem ;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Paging waits until scrolling stops with the last row in view, so one fling issues at
        // most one request.
        if(isLastRow && scrollState == SCROLL_STATE_IDLE){

            // No page is requested when the last row's total_page equals its save_id; isLastRow
            // stays set, so the next idle scroll checks again.
            if(totalpages == lastSaveID){
                return;
            }
            footerView.setVisibility(View.VISIBLE);
            requestSaveData(false);
            isLastRow = false ;

        }

        // Records the first visible child's top in pixels each time scrolling stops.
        if(scrollState == SCROLL_STATE_IDLE){
            offSetY = list_save.getChildAt(0).getTop();
            Log.e("X","offSetY" + offSetY);
        }

    }

    @Override
    public void onRefresh() {
        FMAudioHandler.instance().pauseAudio();
        lastSaveID = 0 ;
        if (arr_save == null){
            arr_save = new ArrayList<DataObject>();
        }else {
            arr_save.clear();
        }
        if(arr_org_save == null){
            arr_org_save = new ArrayList<DataObject>();
        } else {
            arr_org_save.clear();
        }
        // The list is told at once, as it draws from arr_save.
        list_save.reloadData();
        requestSaveData(true);
    }

    private void doSearch() {

        // arr_save is always its own list (a fresh list, parseData's copy or the copy below),
        // never arr_org_save itself, so clearing it leaves the loaded rows intact.
        if(arr_save == null){
            arr_save = new ArrayList<DataObject>();
        }else {
            arr_save.clear();
        }

        // A non-empty keyword keeps rows whose title contains it, case-sensitive; for example
        // "rain" keeps "Heavy rain" but not "Rain alert".
        if(!edit_keyword.getText().toString().equals("")){

            String search_keyword = edit_keyword.getText().toString();

            for (DataObject obj : arr_org_save){
                if(obj.getVariable("title").toString().contains(search_keyword)){
                    arr_save.add(obj);
                }
            }

        } else {
            // An empty keyword shows a fresh copy of every loaded row.
            arr_save = new ArrayList<>(arr_org_save);
        }

        list_save.reloadData();
    }

    private View.OnClickListener search_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             doSearch();
        }

    };

    /**
     * Shared by getItemView; only valid during one call, since each row keeps its own holder in
     * its tag.
     */
    private ListSaveViewHolder holder = null;

    static class ListSaveViewHolder {
        TextView txt_title;
        TextView txt_cate;

    }

    private ProgressDialog dialog = null ;
    /**
     * Page size, sent as data_num on every list request.
     */
    private static int GetDataCounts = 10 ;

    /**
     * Scroll state recorded by onScroll and onScrollStateChanged.
     */
    int listPos = 0 ;
    int offSetY = 0 ;

    /**
     * Builds the intro dialog once, with a transparent window background, and then reuses it.
     * accessIntro is written only by the close button, so closing it any other way leaves the
     * intro to show again on the next appearance.
     */
    private void showIntro(){

        if(introDialog == null){

            introDialog = new Dialog(act, android.R.style.Theme_Light);
            introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            introDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            introDialog.setContentView(R.layout.layout_intro);

            Button btn_close = introDialog.findViewById(R.id.btn_close);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Constants.set(getActivity(),"accessIntro","yes");
                    introDialog.dismiss();
                }
            });

            introDialog.show();

        } else if (introDialog != null && !introDialog.isShowing()){
            introDialog.show();
        }

    }

}
