/*
 * Shows one news item held in a DataObject that must be supplied through setDetailData before the
 * page appears. Each appearance rebuilds the page from that data: the login state and the read_all
 * flag pick which panel and text are shown, images go to a horizontal list, and the button flag
 * picks between the audio and no-audio headers. The play button drives a three-state audio cycle
 * shared with FMAudioHandler's finish callback. The save button posts the news id and token to the
 * server and reports the result in dialogs. Leaving the page pauses audio, resets the cycle and
 * frees image memory.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.menu.settings.LoginActivity;

import java.util.List;

import library.com.fommii.fmaudiolib.FMAudioHandler;
import library.com.fommii.fmdatetimelib.FMDateTimeHandler;

import org.json.JSONObject;

public class NewsDetailFragment extends MyFragment {

	/**
	 * Cached from getActivity() in viewDidAppear and used by the click handlers and the request
	 * callback for dialogs and intents.
	 */
	private Activity act = null;
	private ScrollView scroll_newsdetail;
	private Button btnTop;
	/**
	 * Progress dialog of the save request in flight, cancelled on every finish or failure status.
	 */
	private ProgressDialog dialog = null;
			
	private LinearLayout linear_login = null;
	private LinearLayout linear_unlogin = null;
	private LinearLayout linear_addview = null;
	
	private Button btn_share = null;
	private Button btn_save = null;
	private Button btn_close = null;
	private FrameLayout btn_goLogin = null;
	private Button btn_play = null;

	private RecyclerView list_images = null;
	private TextView txt_login_content = null;
	private TextView txt_unlogin_content = null;
	private TextView txt_news_title = null;
	private TextView txt_news_cate = null;
	private TextView txt_year = null;
	private TextView txt_date = null;
	private TextView txt_content = null;
	private NewsImagesAdapter mAdapter = null;
	
	/**
	 * News item set through setDetailData; viewDidAppear reads title, news_date, read_all and
	 * description from it without null checks.
	 */
	private DataObject mData = null;
	/**
	 * Audio state: "1" means not started, "2" playing, "3" paused; doPlayAudio moves between them.
	 */
	private String play_status = "1";

	/**
	 * Rebuilds every view from mData on each appearance, so changed data is shown the next time
	 * the page appears.
	 */
	protected void viewDidAppear(ViewGroup rootView) {
		super.viewDidAppear(rootView);
		fragmentBar.setVisibility(View.GONE);
		
		View frame_show_image = rootView.findViewById(R.id.frame_show_image);
		frame_show_image.setVisibility(View.GONE);
		
		act = getActivity();
		
		scroll_newsdetail = rootView.findViewById(R.id.scroll_newsdetail);
		// btnTop is assigned below; this listener reads it only when a scroll happens, showing the
		// top button whenever the view is scrolled down from the top.
		scroll_newsdetail.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {           
		    @Override
		    public void onScrollChanged() {
		        if(scroll_newsdetail.getScrollY() <=0){
		        	btnTop.setVisibility(View.GONE);
		        }else{
		        	btnTop.setVisibility(View.VISIBLE);
		        }
		    }
		});
		btnTop = rootView.findViewById(R.id.news_detail_btn_top);
		btnTop.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				scroll_newsdetail.fullScroll(ScrollView.FOCUS_UP);
			}
			
		});
		// The scroll listener has not fired yet, so the top button is hidden here to match the
		// starting position.
		if(scroll_newsdetail.getScrollY() <=0){
        	btnTop.setVisibility(View.GONE);
        }
				
        linear_login = rootView.findViewById(R.id.linear_login);
		linear_unlogin = rootView.findViewById(R.id.linear_unlogin);
		
		btn_close = rootView.findViewById(R.id.btn_close);
		btn_save = rootView.findViewById(R.id.btn_savenews);
		btn_share = rootView.findViewById(R.id.btn_share);
		btn_goLogin = rootView.findViewById(R.id.btn_goLogin);
		btn_play = rootView.findViewById(R.id.btn_play);
		txt_content = rootView.findViewById(R.id.txt_content);
		txt_content.setText(Html.fromHtml("您尚未<font color='#d2712a'><u>登入</u></font>，無法閱讀詳細資訊"));
		
		txt_login_content = rootView.findViewById(R.id.txt_news_login_contant);
		txt_unlogin_content = rootView.findViewById(R.id.txt_news_unlogin_contant);
		txt_news_title = rootView.findViewById(R.id.txt_news_title);
		txt_news_cate = rootView.findViewById(R.id.txt_news_cate);
		txt_year = rootView.findViewById(R.id.txt_detail_year);
		
		list_images = rootView.findViewById(R.id.list_images);
		
		
		// Captured once, so the login button's handler keeps using the state as it was when the
		// page appeared.
		final boolean islogin = AccountManager.isLogin(act);
		
		if(islogin){
			linear_login.setVisibility(View.VISIBLE);
			linear_unlogin.setVisibility(View.GONE);
		}else{
			linear_login.setVisibility(View.GONE);
			linear_unlogin.setVisibility(View.VISIBLE);
		}
		
		final List arr_images = (List) mData.getVariable("img");
		// Images are shown only to logged-in users and only when the img list is non-empty.
		if(arr_images != null && arr_images.size() != 0 && AccountManager.isLogin(getActivity())){
			LinearLayoutManager layoutManager = new LinearLayoutManager(act);
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			list_images.setLayoutManager(layoutManager); 
			mAdapter = new NewsImagesAdapter(act, arr_images);
			list_images.setAdapter(mAdapter);
			list_images.setHasFixedSize(true);
			list_images.setVisibility(View.VISIBLE);
			
			mAdapter.setOnItemClickListener(new NewsImagesAdapter.OnRecyclerViewItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					Log.e("Rowan", "按到了=" + position);
					// The overlay frame is looked up in the activity, not in rootView, and made
					// visible before the pager is filled from the tapped position.
					View frame_show_image = act.findViewById(R.id.frame_show_image);
					frame_show_image.setVisibility(View.VISIBLE);
		            NewsShowImageFrameLayout showImage = new NewsShowImageFrameLayout(act);
		            showImage.setPagerDatas(arr_images, position);
				}
			});
		} else {
			list_images.setVisibility(View.GONE);
		}
		
		// parseBoolean yields true only for the text "true" in any case, so any other value leaves
		// the item locked.
		Boolean read_all = Boolean.parseBoolean(mData.getVariable("read_all").toString());
		
		txt_news_title.setText(mData.getVariable("title").toString());
		((TextView) rootView.findViewById(R.id.txt_news_title_noplay)).setText(mData.getVariable("title").toString());
		txt_news_cate.setText("");
		if(mData.getVariable("category") != null)
			txt_news_cate.setText(mData.getVariable("category").toString());
		// news_date is parsed as yyyy-MM-dd into a Unix time, then formatted again into a year
		// part and a month-day part that are joined into one label.
		long unix_time = FMDateTimeHandler.convertFormatDateTime2UnixTime(mData.getVariable("news_date").toString(), "yyyy-MM-dd");
    	String year = FMDateTimeHandler.convertUnixToDataFormat(unix_time, "yyyy年");
		String date = FMDateTimeHandler.convertUnixToDataFormat(unix_time, "MM月dd日");
		txt_year.setText(year + date);
		
		// The logged-in panel gets the full content only when read_all is true, otherwise the
		// short description.
		if(read_all){
			txt_login_content.setText(mData.getVariable("content").toString());
		}else{
			txt_login_content.setText(mData.getVariable("description").toString());
		}
		txt_unlogin_content.setText(mData.getVariable("description").toString());

		// A logged-in user without read_all is shown the locked panel again, with its prompt
		// swapped for the non-subscriber message.
		if(islogin && !read_all){
			linear_login.setVisibility(View.GONE);
			linear_unlogin.setVisibility(View.VISIBLE);
			txt_content.setText("您不為本期訂戶，無法瀏覽詳細內容！");
		}
		
		btn_close.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getFragmentActivity().popFragment();
			}
		});
		
		btn_goLogin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Uses the login state captured above, so tapping after logging in elsewhere does
				// nothing until the page appears again.
				if(!islogin){
					Intent intent = new Intent(getFragmentActivity(), LoginActivity.class);
					// CLEAR_TOP with SINGLE_TOP brings back an existing login screen instead of
					// stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});
		
		btn_share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					// Shares the article's news_url as plain text through the system chooser, and
					// any error is only logged.
					String url = mData.getVariable("news_url").toString();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "新聞分享");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    Intent chooserIntent = Intent.createChooser(intent, "分享到");
                    act.startActivity(chooserIntent);
		        } catch (Exception e) {
		        	Log.e("Rowan", "doShare : " + e.toString());
		        }
			}
		});
		
		// All three play views are hidden first, so exactly one of the play or no-play headers is
		// shown below.
		btn_play.setVisibility(View.GONE);
		rootView.findViewById(R.id.linear_play).setVisibility(View.GONE);
		rootView.findViewById(R.id.linear_noplay).setVisibility(View.GONE);
		Log.e("Quinn", "linear_noplay:" + mData.getVariable("button"));

		// A missing button value and a value that is not "true" both lead to the no-play header,
		// and only "true" shows the play button.
		if (mData.getVariable("button") != null) {
			if (Boolean.parseBoolean(mData.getVariable("button").toString())){
				btn_play.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.linear_play).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.linear_noplay).setVisibility(View.VISIBLE);
			}
		} else {
			Log.e("Quinn", "linear_noplay");
			rootView.findViewById(R.id.linear_noplay).setVisibility(View.VISIBLE);
		}

		// 收藏狀態
		btn_save.setSelected(true);
		// Unselected when saved is missing or does not parse to true, so the save button shows as
		// selected only for saved items.
		if(mData.getVariable("saved") == null || mData.getVariable("saved").equals(null) || !Boolean.parseBoolean(mData.getVariable("saved").toString())){
			btn_save.setSelected(false);
		}
		
		btn_play.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				doPlayAudio();
			}
		});
		
		// 收藏
		btn_save.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                requestSaveNews();
            }
		});
		
		// When playback ends the state goes back to "1", so the next tap starts again from the URL
		// instead of resuming.
		FMAudioHandler.instance().setPlayFinisherCallback(new FMAudioHandler.PlayFinishedCallback() {
			@Override
			public void playFinished() {
				play_status = "1";
			}
		});
	}

	// 播放音檔
	private void doPlayAudio() {
		// Example cycle: first tap in "1" plays the URL and moves to "2", the next tap pauses and
		// moves to "3", and a third tap resumes and returns to "2".
		String audio_url = mData.getVariable("audio").toString();
        if(play_status.equals("1"))
        {
        	FMAudioHandler.instance().playAudiowithURL(audio_url);
            play_status = "2";
        }
        else if(play_status.equals("2"))
        {	        	
        	FMAudioHandler.instance().pauseAudio();
        	play_status = "3";
        }
        else
        {	        	
        	FMAudioHandler.instance().playAudio();
        	play_status = "2";
        }
	}


	// 收藏
	private void requestSaveNews() {
		// Without a login the request is never sent and only an alert is shown.
		if(AccountManager.isLogin(getActivity()) != true) {
			Constants.ErrorAlertDialog(act, "提示", "您尚未登入帳號, 無法使用該功能!", "確定", null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, null).show();
			return;
		}
		dialog = Constants.ProgressDialog(act, "文章儲存中...請稍候");
		dialog.show();
			
		// The endpoint is the API domain joined directly with the save path.
		String url = String.format("%s%s", Constants.API_DOMAIN, Constants.API_DO_SAVE_NEWS);
			
		// The shared request handler is looked up by name, and this listener is added to it on
		// every call, including retries.
		RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
		RequestObject request = new RequestObject();
		request.setUrl(url);
		request.setMethod(RequestObject.METHOD.POST);
		// The POST carries the stored token and the item's news_id.
		String news_id = mData.getVariable("news_id").toString();
		request.addParameter("token", AccountManager.getToken(this.getActivity()));
		request.addParameter("news_id", news_id);
			
		handler.addListener(new RequestCallback() {
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestCallback.RequestStatus status) {
				// On Finish the reply is read as JSON: code 200 marks the item saved, code 100
				// shows the reason and clears login data when confirmed, and any other code shows
				// the reason only.
				if (status == RequestStatus.Finish) {
					dialog.cancel();
					try
					{
			        	JSONObject res = new JSONObject(handler.getReceiveString());
			        	if(res.getInt("code") == 200){
			        		Constants.ErrorAlertDialog(act, "提示", "儲存成功!", "確定", null, null, null).show();
			        		btn_save.setSelected(true);
			        	}
						else if (res.getInt("code") == 100)
						{
							Constants.ErrorAlertDialog(act, "提示", res.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AccountManager.instance().clearLogData(act);
								}
							}, null).show();
						}
						else{
							Constants.ErrorAlertDialog(act, "提示", res.getString("reason"), "確定", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}, null).show();
						}
					}
					catch (Exception e)
					{
						// A reply that is not valid JSON, or lacks code or reason, is only logged,
						// and the progress dialog has already been cancelled.
						Log.e("Rowan", "Exception : " + e.toString());
					}
				}
				// On no network or failure the retry button calls requestSaveNews again, which
				// repeats the login check and the request.
				if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
					dialog.cancel();
					Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態!", "重試", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestSaveNews();
						}
					}, null).show();
				}
			}
		});
		
		handler.request(request);
	}
	
	/**
	 * Must be called before the page appears, since viewDidAppear reads mData at once.
	 */
	public void setDetailData(DataObject data) {
		mData = data;
	}
	
	/**
	 * Pausing and resetting to "1" means coming back to the page starts the audio again from its
	 * URL, and the adapter's image memory is released only if images were shown.
	 */
	protected void viewDidDisappear(ViewGroup rootView) {
		super.viewDidDisappear(rootView);
		FMAudioHandler.instance().pauseAudio();
		play_status = "1";

		// 釋放圖片記憶體
		if (mAdapter != null)
			mAdapter.clearImageMemory();
	}

}
