/*
 * Runs a keyword news search against the search API and shows the results in a paged list with a
 * loading footer. viewDidAppear wires the keyboard search action and the search button to a fresh
 * search. It also sets the scroll listener to load the next page when scrolling stops at the end,
 * and makes a tap open that result in a news detail fragment. requestSearch posts the keyword with
 * a page size of ten and, when paging, the last result's search_id. Its callback parses the reply
 * into DataObjects and appends them to arr_search, the same list SearchAdapter shows. listPos and
 * offSetY keep the scroll position, which is restored whenever the view reappears.
 */
package com.ralnodor.twsgi.menu.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.menu.news.NewsDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends MyFragment implements AbsListView.OnScrollListener{
	

	/**
	 * Shown only for a fresh search. The request callback cancels whatever dialog this holds,
	 * including one that a page request finds already cancelled.
	 */
	private ProgressDialog dialog;
	
	

	
	private EditText editKey;
	private Activity act = null;
	/**
	 * This same list object is passed to SearchAdapter, so it is cleared and appended to in place
	 * and never replaced.
	 */
	private List<DataObject> arr_search = new ArrayList<DataObject>();//搜尋結果
	private int positionY =0;
	
	
	/**
	 * Index of the first visible row, restored together with offSetY in viewDidAppear.
	 */
	private int listPos=0;//紀錄滑動位子
	/**
	 * Top pixel of the first visible child when scrolling last went idle; it is negative when that
	 * row is partly scrolled off.
	 */
	private int offSetY=0;
	
	// 在 viewDidAppear 再初始化，這裡只放變數宣告
	private SearchAdapter adapter_list = null;
	private ListView listView= null;
	
	
	@Override
	protected void viewDidDisappear(ViewGroup rootView) {
		super.viewDidDisappear(rootView);
		// Detaches every recorded image view so their drawables stop calling back into the hidden
		// list.
		if (adapter_list != null)
			adapter_list.recycleAllMemory();
	}


	
	//屬於列表尾端
	private boolean isLastRow=false;
	
	/**
	 * Loading row, added once as a non-selectable footer. It is shown while a next page is
	 * requested and hidden when a reply is parsed.
	 */
	private View footerView;
	
	@Override
	public void onScroll(AbsListView listView, int visibleFirstItem,
						 int visibleItemCount, int totalItemCount) {

		// totalItemCount includes the footer, so this becomes true once the footer itself is in
		// view. For example, with ten results plus the footer, first index 5 plus 6 visible rows
		// equals 11.
		if(visibleItemCount + visibleFirstItem==totalItemCount && totalItemCount>0){
			isLastRow=true;
		}
		if((visibleFirstItem) !=0){//目前位子不等→記錄
			listPos=visibleFirstItem;
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// The next page is fetched only once scrolling stops at the end. The flag is reset so that
		// one idle event triggers one request.
		// With no result (the footer alone is then the last row) there is nothing to page on from.
		if (isLastRow && scrollState == SCROLL_STATE_IDLE && !arr_search.isEmpty()) {

			
			// Every parsed result carries the page fields, so the last one tells which page was
			// fetched and how many pages exist.
			DataObject lastObj = arr_search.get(arr_search.size()-1);//最後一個DataObject
			int totalPage = (int)lastObj.getVariable("total_page");
			int searchId = (int)lastObj.getVariable("search_id");
			
			// For example, search_id 2 with total_page 5 sends search_id 2 for the next page. Once
			// search_id reaches total_page, nothing more is requested.
			if(searchId<totalPage){
				footerView.setVisibility(View.VISIBLE);
				requestSearch(lastObj.getVariable("search_id").toString());
			}
			isLastRow = false;

		}
		// The pixel offset of the first visible row is kept so setSelectionFromTop can restore
		// the exact position.
		if((scrollState) ==SCROLL_STATE_IDLE){
			
			offSetY=listView.getChildAt(0).getTop();
		}
	}
	
	
	@Override
	protected void viewDidAppear(ViewGroup rootView) {
		
		super.viewDidAppear(rootView);
		
		
		
		fragmentBar.setVisibility(View.GONE);
		act = getActivity();
		editKey = rootView.findViewById(R.id.search_edit_keyword);
		editKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                //判断是否是搜尋鍵
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                	
                	// A keyboard search starts from the first page. Returning false still lets the
                	// editor run its default handling for the action.
                	requestSearch(null);
                	
                }
                return false;
            }
        });
		
		listView = rootView.findViewById(R.id.search_list);
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				positionY = listView.getScrollY();//取得滑動Y軸的位置(1)
				

				
				
			}
		});

		listView.setOnScrollListener(this);
		
		
		// load more
		if(footerView==null){
			// Guarded so the footer is inflated and added only once per fragment instance,
			// although this method runs each time the view appears.
			footerView = getFragmentActivity().getLayoutInflater().inflate(R.layout.cell_update_footer, null);
			// Not selectable: a tap on the loading row has no result to open.
			listView.addFooterView(footerView, null, false);
			footerView.setVisibility(View.GONE);
		}
		
		
		
		
		
		
		
		// Kept across appearances so the adapter keeps its list and recorded image views;
		// notifyDataSetChanged refreshes the rows before the adapter is reattached.
		if(adapter_list == null)
			adapter_list = new SearchAdapter(getFragmentActivity(),arr_search);
		
		adapter_list.notifyDataSetChanged();
		listView.setAdapter(adapter_list);
		
		// Restores the row and pixel offset that the scroll listener recorded.
		listView.setSelectionFromTop(listPos, offSetY);
		


		
		rootView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				requestSearch(null);
			    

			    
			    //隱藏鍵盤
				InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Uses the focused view's window token. The keyboard is hidden only after the
	            // request has been started.
	            imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);

			}
		});
		
		
      
		// position maps directly into arr_search because the list has no header and the footer
		// cannot be clicked.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	
            	
            	NewsDetailFragment detail  = (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
            	detail.setDetailData(arr_search.get(position));
            	getFragmentActivity().pushFragment(detail, true);
            
            }
        });
      
	}

	
    /**
     * A null nextSearchId starts a new search: it shows a progress dialog and clears earlier
     * results. A page id instead appends the reply's results, with the footer as the only progress
     * indicator.
     */
    private void requestSearch(final String nextSearchId){
    	
    	//顯示資料查詢中..
    	if(arr_search ==null || nextSearchId==null){
    		dialog = Constants.ProgressDialog(act, "資料查詢中...請稍候");
    		dialog.show();
    		
    	}
	    if(arr_search == null)
	    	arr_search = new ArrayList<DataObject>();
	    else if(nextSearchId==null)
	    arr_search.clear();
	    // The clear is announced to the adapter at once, so the list shows no rows that have
	    // already left arr_search while the reply is pending.
	    adapter_list.notifyDataSetChanged();
    	
		act.getResources();
		RequestHandler request_handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
		RequestObject request_value = new RequestObject();
		
		request_value.setUrl(Constants.API_SEARCH_NEWS);
		request_value.addParameter("token", AccountManager.getToken(act));
		request_value.addParameter("keyword", editKey.getText().toString());
		request_value.addParameter("data_num", "10");//每次取幾筆資料
		if(nextSearchId!=null){
			request_value.addParameter("search_id", nextSearchId);
			Log.e("Jerry","search_id:" + nextSearchId);
		}
		
		Log.e("Jerry","keyword:" + editKey.getText().toString());
		
		
		request_value.setMethod(RequestObject.METHOD.POST);
		
		request_handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestCallback.RequestStatus status) {
            	
            	// Only Finish, NoNetworkConnection and Fail cancel the dialog; any other status
            	// does nothing here.
            	if(status == RequestCallback.RequestStatus.Finish){
//            	 網路status==finish請取消dialog
 				dialog.cancel();
                    try{
                       
                        
                        // Keys copied from each result. A key that is missing or null in the reply
                        // is stored as null, except img, which is read as an array.
                        String[] news_list = new String[]{"search_id",
                        								  "total_page",
	                  									  "news_id",
	                  									  "news_date",
	                  									  "category",
	                  									  "title",
	                  									  "cover",
	                  									  "read_all",
	                  									  "description",
	                  									  "img",
	                  									  "content",
	                  									  "news_url",
	                  									  "saved",
	                  									  "button",
	                  									  "audio"};

                        
                        JSONObject json = new JSONObject(handler.getReceiveString());
        				if((int)json.get("code") == 200){
        				    
        					footerView.setVisibility(View.GONE);
        					JSONArray results = json.getJSONArray("data");
        					
        					// An empty page returns early and leaves the list as last announced;
        					// for a fresh search, that is the empty list from the clear above.
        					if(results.length() ==0){
        						  return;
        					  }

        					//將結果裝回arr_search
        					for(int i=0 ; i < results.length(); i++){
        						
        						JSONObject obj = results.getJSONObject(i);
        						
        					
        						DataObject dataObj = new DataObject();
        						
        						for(String key : news_list){
        						
        							if(key.equals("img")){//img裡面會有很多圖用陣列包裝起來
        								List<DataObject> img_list = new ArrayList<DataObject>();
        								// Each img entry becomes a DataObject holding url and
        								// img_description. A missing img throws JSONException, and
        								// parsing jumps to the catch below.
        								JSONArray imgAry = obj.getJSONArray(key);
        								for(int j=0; j<imgAry.length(); j++){
        									JSONObject objImg = imgAry.getJSONObject(j);
        									DataObject dataImg = new DataObject();
        									dataImg.setVariable("url", objImg.get("url"));
        									dataImg.setVariable("img_description", objImg.get("img_description"));
        									img_list.add(dataImg);
        								}
        								dataObj.setVariable(key, img_list);
        							}else {
	
    									// isNull is true both for an absent key and for a JSON
    									// null, so either case stores null.
    									if( !obj.isNull(key) && obj.has(key) ){
    										dataObj.setVariable(key, obj.get(key));	
    									}else{
    										dataObj.setVariable(key, null);
    									}
    								}
        						}
        						
        						arr_search.add(dataObj);
        						
        					}
        				
        				
                        adapter_list.notifyDataSetChanged();
                        
                	
        				}else{//code != 200
        					footerView.setVisibility(View.GONE);
        					
        					int code = json.getInt("code");
        					 // Code 100 shows the reason and, once confirmed, clears the stored
        					 // login data through AccountManager; any other code only shows the
        					 // reason.
        					 if(code==100){
        						Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AccountManager.instance().clearLogData(act);
									}
								}, null).show();
        					 }else
        						 Constants.ErrorAlertDialog(act, "提示", json.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {

 									@Override
 									public void onClick(DialogInterface dialog,
 											int which) {
 									
 									}
 								}, null).show();
        					
        				}
                        
                        
                    }catch(Exception e){
                    	// Parsing errors, such as a missing code or data field, still close the
                    	// dialog; the footer is left as it was.
                    	dialog.cancel();
                        Log.e("requestLogin","json" + e.toString());
                    }

 			//網路status!=finish請取消dialog
            }else if(status == RequestCallback.RequestStatus.NoNetworkConnection || status == RequestCallback.RequestStatus.Fail){
            	dialog.cancel();
            }
            }
        });

        request_handler.request(request_value);
        
    }
    
}
