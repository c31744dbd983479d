/*
 * Drives the settings page: a login or logout button, a greeting that depends on login state, five
 * rows that open web pages, and a shake gesture that shows the installed version. viewDidAppear
 * registers a logout broadcast receiver and an accelerometer listener, wires the buttons and calls
 * refresh. viewDidDisappear unregisters both, so the two methods must stay paired. act is set in
 * viewDidAppear and read by refresh and the shake dialog, so both rely on the page having appeared
 * first.
 */
package com.ralnodor.twsgi.menu.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;

public class SettingsFragment extends MyFragment {
    private Activity act = null;
    
    /**
     * True while the version dialog is up, so repeated shakes do not stack dialogs; it is cleared
     * by the listener passed to that dialog.
     */
    private boolean isShowing = false;
    
    /**
     * The filter registered in viewDidAppear holds only kLogoutSuccess, so only the refresh branch
     * is reached through that registration.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.kLoginSuccess)) {
				
			}
			if (intent.getAction().equals(Constants.kLoginCancel)) {
				
			}
			if (intent.getAction().equals(Constants.kLogoutSuccess)) {
				refresh();
			}
		}
	};
	
	
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * The last accepted reading and its time all start at zero, so the first event sees a huge
	 * interval and the raw reading as its delta, which gives a speed near zero.
	 */
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	private long mLastUpdateTime;
	// 加速度逼近值
	private static final int SPEED_SHRESHOLD = 3000;
	// 更新间隔
	private static final int UPTATE_INTERVAL_TIME = 70;
	/** 当前加速度 */
	private double mSpeed = 0;
	
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			// 得到两次检测的时间差（毫秒）
			long timeInterval = currentUpdateTime - mLastUpdateTime;
			// Events less than 70 ms after the last accepted one are dropped without updating the
			// stored reading, so each delta spans at least that interval.
			if (timeInterval < UPTATE_INTERVAL_TIME)
				return;
			mLastUpdateTime = currentUpdateTime;

			// 当前的x,y,z坐标
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// 获得x,y,z的变化值
			float deltaX = x - mLastX;
			float deltaY = y - mLastY;
			float deltaZ = z - mLastZ;

			// 将现在的坐标变成last坐标
			mLastX = x;
			mLastY = y;
			mLastZ = z;

			// Speed is the length of the change vector per millisecond, multiplied by 10000.
			// Example: deltas (19, 8, 4) give a length of 21; over 70 ms that is 21 / 70 * 10000 =
			// 3000, which just reaches the threshold.
			mSpeed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
					* deltaZ)
					/ timeInterval * 10000;
			// 达到速度阀值，发出提示
			if (mSpeed >= SPEED_SHRESHOLD) {
				Log.d("TAG", "搖一搖中...");
				
				// The version name is read from the package manager on each qualifying shake; a
				// failed lookup is printed and no dialog appears.
				PackageManager pm = getActivity().getPackageManager();
				PackageInfo pi;
				// Version
				String version = "";
				try {
					pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
					version = pi.versionName;
					String msg = String.format("目前版本號:%s", version);
					// A dialog is built only when none is already showing.
					if (!isShowing) {
					isShowing = true;
					Constants.ErrorAlertDialog(act, "提示", msg, "確定", null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowing = false;
						}
					}, null).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	@Override
	protected void viewDidDisappear(ViewGroup viewgroup) {
		super.viewDidDisappear(viewgroup);
		// Pairs with the registrations in viewDidAppear. This stops accelerometer callbacks and
		// the logout refresh while the page is hidden; viewDidAppear refreshes the page anyway.
		mSensorManager.unregisterListener(sensorListener);
		getFragmentActivity().unregisterReceiver(mBroadcast);
	}




	@Override
	protected void viewDidAppear(ViewGroup viewgroup) 
    {
		super.viewDidAppear(viewgroup);
		
		
        fragmentBar.setVisibility(View.GONE);
        // Stored before the listeners are registered, since the shake dialog and refresh read it.
        act = getActivity();
        
        // Registration errors are logged and swallowed, so the buttons below are still wired and
        // the page is still refreshed.
        try {
        	getFragmentActivity().registerReceiver(mBroadcast, new IntentFilter(Constants.kLogoutSuccess));
        	mSensorManager = (SensorManager) getActivity()
        			.getSystemService(Context.SENSOR_SERVICE);
        	// 获取加速度传感器
        	mSensor = mSensorManager
        			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	// 注册listener，第三个参数是采样速率
        	mSensorManager.registerListener(sensorListener, mSensor,
        			SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception e) {
        	Log.e("Jerry", "Error :" + e.toString());
        }
		
        viewgroup.findViewById(R.id.settings_btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When logged in, a confirmation dialog runs doLogout on confirm; the page itself
				// is refreshed only by a kLogoutSuccess broadcast or the next viewDidAppear. When
				// logged out, LoginActivity is started with CLEAR_TOP and SINGLE_TOP, so an
				// instance already on top is reused.
				if (AccountManager.isLogin(act)) {
					Constants.ErrorAlertDialog(getActivity(), "提示",
							"您確定要登出帳號嗎?", "取消", "確定", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AccountManager.instance().doLogout(getActivity());
								}
							});
				} else {
					Intent i = new Intent(getFragmentActivity(), LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getFragmentActivity().startActivity(i);
				}
			}
		});
        
        // Each of the five rows pushes a new WebFragment whose "url" variable is that row's
        // target; WebFragment reads it in its own viewDidAppear.
        viewgroup.findViewById(R.id.linear_control).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebFragment f = (WebFragment) new WebFragment().setLayoutResourceId(R.layout.layout_web);
				f.setVariable("url", Constants.URL_CONTROL);
				getFragmentActivity().pushFragment(f, true);
			}
		});
        
        viewgroup.findViewById(R.id.linear_readme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebFragment f = (WebFragment) new WebFragment().setLayoutResourceId(R.layout.layout_web);
				f.setVariable("url", Constants.URL_README);
				getFragmentActivity().pushFragment(f, true);
			}
		});
        
        viewgroup.findViewById(R.id.linear_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebFragment f = (WebFragment) new WebFragment().setLayoutResourceId(R.layout.layout_web);
				f.setVariable("url", Constants.URL_PRIVACY);
				getFragmentActivity().pushFragment(f, true);
			}
		});
        
        viewgroup.findViewById(R.id.linear_copyright).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebFragment f = (WebFragment) new WebFragment().setLayoutResourceId(R.layout.layout_web);
				f.setVariable("url", Constants.URL_COPYRIGHT);
				getFragmentActivity().pushFragment(f, true);
			}
		});
        
        viewgroup.findViewById(R.id.linear_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebFragment f = (WebFragment) new WebFragment().setLayoutResourceId(R.layout.layout_web);
				f.setVariable("url", Constants.URL_FAQ);
				getFragmentActivity().pushFragment(f, true);
			}
		});
        
        // Runs last, so the button text and greeting match the current login state each time the
        // page appears.
        refresh();
    }
	
	
	private void refresh() {
		// view is the fragment's root. The button label and the greeting both follow
		// AccountManager.isLogin, and the greeting uses the stored name when logged in.
		Button btnLogin = view.findViewById(R.id.settings_btn_login);
        if (AccountManager.isLogin(act)) {
        	btnLogin.setText("會員登出");
    	} else {
    		btnLogin.setText("會員登入");
    	}
        TextView txtName = view.findViewById(R.id.settings_txt_name);
        if (AccountManager.isLogin(act)) {
    		txtName.setText(String.format("%s，你好！", AccountManager.getName(act)));
    	} else {
    		txtName.setText("訪客，你好！");
    	}
	}
}
