/*
 * Collects an account and password, posts them with the device id to the login endpoint, and
 * reports the outcome to the rest of the app by broadcast. Leaving through the cancel button or
 * the back key broadcasts kLoginCancel and finishes. A response with code 200 stores the token,
 * name and photo URL through AccountManager, broadcasts kLoginSuccess and finishes. Any other code
 * keeps the screen open and shows the server's reason in a dialog.
 */
package com.ralnodor.twsgi.menu.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    
    /**
     * Progress dialog created and shown by requestLogin, and cancelled by its callback on Finish,
     * Fail or NoNetworkConnection.
     */
    private ProgressDialog dialog;
	
	private EditText editAccount;
	private EditText editPassword;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is skipped for the back key, so the default back handling does not run;
        // the cancel broadcast and finish() take its place.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent i = new Intent();
        	i.setAction(Constants.kLoginCancel);
        	sendBroadcast(i);
        	finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // Each time this screen pauses, including on its way to finishing, MainTabActivity's
	    // prevSelect is set to 4.
	    MainTabActivity.instance().prevSelect = 4;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // A window feature must be requested before content is set, so this call comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_login);
        
        findViewById(R.id.login_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
	        	i.setAction(Constants.kLoginCancel);
	        	sendBroadcast(i);
	        	finish();
			}
		});

        editAccount = findViewById(R.id.login_edit_account);
        editPassword = findViewById(R.id.login_edit_password);
        // When Constants.dev is true, both fields are prefilled with the test credentials.
        if (Constants.dev) {
        	editAccount.setText(Constants.TEST_ACCOUNT);
        	editPassword.setText(Constants.TEST_PASSWORD);
        }

        findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty account or password stops here with only a log entry: no request is
				// sent and nothing is shown to the user.
				if (editAccount.getText().toString().equals("")) {
					Log.e("Jerry", "editAccount fail");
					return;
		        }
				if (editPassword.getText().toString().equals("")) {
					Log.e("Jerry", "editPassword fail");
					return;
		        }
				requestLogin();
			}
		});
        
    }
    
    
    private void requestLogin() {
    	// The dialog is shown before the request starts and stays up until the callback reports
    	// one of the handled statuses.
    	dialog = Constants.ProgressDialog(LoginActivity.this, "帳號登入中...請稍候");
        dialog.show();
        
    	LoginActivity.this.getResources();
        // The shared request handler is looked up by name from Commander, and the callback is
        // attached before request() is called.
        RequestHandler requestHandler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(Constants.API_LOGIN);
        requestObject.addParameter("device_id", AccountManager.getDeviceId());
        requestObject.addParameter("account", editAccount.getText().toString());
        requestObject.addParameter("password", editPassword.getText().toString());
        requestObject.setMethod(RequestObject.METHOD.POST);
        requestHandler.addListener(new RequestCallback() {
            @Override
            public    void detectRequestStatus(final RequestHandler handler,
                final RequestCallback.RequestStatus requestStatus)
            {
                    // Only Finish carries a response body; statuses other than Finish,
                    // NoNetworkConnection and Fail are ignored here.
                    if (requestStatus == RequestCallback.RequestStatus.Finish)
                    {
                    	dialog.cancel();
                        try
                        {
                        	String responseString = handler.getReceiveString();
                        	JSONObject json = new JSONObject(responseString);
                        	// code is cast to Integer, so a non-integer value throws and lands in
                        	// the catch below; in that case only a log line is written and the
                        	// screen stays open.
                        	int code = (Integer) json.get("code");
                        	if (code == 200) {
                        		// Example: code 200 with data holding token, name and img_url
                        		// saves all three values and then broadcasts success. A missing
                        		// key throws before the broadcast, so the activity does not
                        		// finish.
                        		JSONObject payload = json.getJSONObject("data");
                        		
                            	AccountManager.saveToken(LoginActivity.this, payload.get("token").toString());
                                AccountManager.saveName(LoginActivity.this, payload.get("name").toString());
                                AccountManager.savePhotoUrl(LoginActivity.this, payload.get("img_url").toString());
                                
                                Intent i = new Intent();
				            	i.setAction(Constants.kLoginSuccess);
				            	sendBroadcast(i);
				            	finish();
                        	}
                        	else {
                        		// This path keeps the activity open so the user can retry. If
                        		// reason is missing, the exception goes to the catch below
                        		// instead.
                        		String reason = json.get("reason").toString();
            					Constants.ErrorAlertDialog(LoginActivity.this, 
            							"提示", reason, "取消", "確定", null, null);
                        	}
                        }catch(Exception e)
                        {
                           Log.e("requestLogin", "json" + e.toString());
                        }
                    }
                    else if (requestStatus == RequestStatus.NoNetworkConnection
                        || requestStatus == RequestStatus.Fail)
                    {
                    	// A network failure only dismisses the dialog: no message is shown and the
                    	// fields keep their text.
                    	dialog.cancel();
					}
            }
        });

        requestHandler.request(requestObject);
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
    
    

}
