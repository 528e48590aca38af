/*
 * Home screen with four buttons: program editing and screen settings open other activities, while
 * brightness and Wi-Fi open dialogs that edit settings in memory and send them to the device.
 * onCreate loads the ScreenCfg2 and ModifyWifi settings from the Config preferences, binds the
 * buttons and routes every click through onClick. onClick first requires a Wi-Fi connection. Each
 * send runs on a worker thread and posts its result code to handler, which saves the edited
 * settings back to preferences only when the device reports success. A second back press within
 * two seconds closes the screen.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.comm.Packet.CJhaResult;
import com.valtetor.screen.ScreenCfg2;
import com.valtetor.tools.MyImageView;
import com.valtetor.tools.NetCheck;
import com.valtetor.tools.PublicMethod;
import com.valtetor.wifi.ModifyWifi;

/**
 * 描述：Home
 */

@SuppressLint("HandlerLeak")
public class Home extends Activity implements OnClickListener{

	// 主页按钮（节目、Wifi、亮度、显示屏）
	private MyImageView mprog, mwifi, mlum, mscreen;

	// 自定义对话框视图
	private View CustomView;

	// SharedPreferences
	private SharedPreferences mPreferences;

	// 退出时间
	private long mExitTime;

	// Context
	private Context mContext;
	
	// 对话框
	private ProgressDialog m_Dialog;

	// 类对象
	private ScreenCfg2 mCfg2;
	private ModifyWifi mWifi;
	private Packet mPacket;

	/*
	 * 界面刷新
	 * */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msg_str = null;
			// arg1 names the request (0 search, 1 brightness, 2 Wi-Fi) and arg2 its result code, 0
			// meaning success.
			int errorcode = msg.arg2;
			// A TCP open failure opens the device search dialog, given this handler, instead of
			// showing a toast.
			if(errorcode == Packet.mErrorTcpOpen){
				PublicMethod.searchAlertDialog(Home.this, handler, mPacket);
			}else{
				switch (msg.arg1) {
				case 0:// 搜索设备
					if (errorcode == 0) {
						msg_str = getString(R.string.error_search_success);
					} else {
						msg_str = getString(R.string.error_search_failed)
								+ Integer.toString(errorcode);
					}
					break;
				case 1: // 调整亮度
					if (errorcode == 0) {
						// Brightness is persisted only after the device accepts it, so preferences
						// keep the last value the device confirmed.
						mCfg2.saveConfig(mPreferences);
						msg_str = getString(R.string.error_lum_success);
					} else {
						msg_str = getString(R.string.error_lum_failed)
								+ Integer.toString(errorcode);
					}
					break;
				case 2: // 编辑Wifi
					if (errorcode == 0) {
						// Likewise the SSID and password are written to preferences only on
						// success.
						mWifi.saveConfig(mPreferences);
						msg_str = getString(R.string.error_wifi_success);
					} else {
						msg_str = getString(R.string.error_wifi_failed)
								+ Integer.toString(errorcode);
					}
					break;
				default:
					break;
				}
				if (msg_str != null) {
					Toast.makeText(mContext, msg_str, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/*
	 * 重写的方法
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initClass();
		initTools();
		toolsListen();
	}
	
	/*
	 * 初始化方法
	 * */

	/**
	 * 初始化对象和参数
	 * */
	private void initClass(){
		// mContext is the application context, used for toasts, intents and the Wi-Fi check.
		mContext = getApplicationContext();
		mPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		mPacket = new Packet(mPreferences);
		mCfg2 = new ScreenCfg2();
		mWifi = new ModifyWifi();
		// Stored brightness and Wi-Fi values are loaded first so the dialogs open with them.
		mCfg2.loadConfig(mPreferences);
		mWifi.loadConfig(mPreferences);
	}
	/**
	 * 初始化控件
	 * */
	private void initTools(){
		mprog = (MyImageView) findViewById(R.id.miv_home_prog);
		mwifi = (MyImageView) findViewById(R.id.miv_home_wifi);
		mlum = (MyImageView) findViewById(R.id.miv_home_lum);
		mscreen = (MyImageView) findViewById(R.id.miv_home_screen);
	}
	/**
	 * 控件监听
	 * */
	private void toolsListen(){
		mprog.setOnClickListener(this);
		mwifi.setOnClickListener(this);
		mlum.setOnClickListener(this);
		mscreen.setOnClickListener(this);
	}

	/*
	 * 继承重写的方法
	 * */

	/**
	 * MyImageView监听器
	 * */
	@Override
	public void onClick(View arg0) {
		//异常处理
		if (!NetCheck.isWifiConnected(mContext)) {
			// Without a Wi-Fi connection every button is blocked and only the Wi-Fi message is
			// shown.
			NetCheck.wifiMessage(mContext);
			return;
		}
		// 跳转
		switch (arg0.getId()) {
		case R.id.miv_home_prog:
			startActivity(new Intent(mContext, ProgEdit.class));
			break;
		case R.id.miv_home_wifi:
			handle_wifi();
			break;
		case R.id.miv_home_lum:
			handle_lum();
			break;
		case R.id.miv_home_screen:
			startActivity(new Intent(mContext, Screen.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分辨 返回 键
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long mNowTime = System.currentTimeMillis();
			// mExitTime starts at 0, so the first press always shows the hint; presses at 10000
			// and 11500 ms exit, while presses at 10000 and 12500 ms show the hint again.
			if ((mNowTime - mExitTime) > 2000) {
				Toast.makeText(this, R.string.msg_exit, Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the back key so the default handling does not close the
			// activity on the first press.
			return true;
		}
		// Other keys, such as volume, keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * 公共方法
	 * */

	/**
	 * 加载dialog布局控制器
	 */
	protected Builder myBuilder(int layout) {
		LayoutInflater inflater = getLayoutInflater();
		Builder custom = new AlertDialog.Builder(Home.this);
		// The layout is inflated into the shared CustomView field and a bare builder is returned;
		// callers must look up their views in CustomView right after, before another call replaces
		// it.
		CustomView = inflater.inflate(layout, null);
		return custom;
	}
	
	/*
	 * 私有方法
	 * */
	
	/**
	 * 调整亮度
	 */
	private void handle_lum() {
		Builder lumBuilder = myBuilder(R.layout.dialog_lum);
		final AlertDialog lumDialog = lumBuilder.show();
		// The shown dialog's content is replaced with the inflated view, which is why the builder
		// itself sets no content.
		lumDialog.setContentView(CustomView);
		// Touching outside does not close the dialog; only OK or Cancel do.
		lumDialog.setCanceledOnTouchOutside(false);

		/* 确认上传 */
		Button btn_ok = (Button) CustomView.findViewById(R.id.btn_lum_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice dialog is closed before the progress dialog opens.
				lumDialog.dismiss();
				m_Dialog = ProgressDialog.show(Home.this,
						getString(R.string.msg_wait), getString(R.string.msg_lum),
						true);
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// 发送数据包
							CJhaResult res = mPacket.commScreenCfg2(mCfg2.getData());
							Message message = new Message();
							message.arg1 = 1;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							// Exceptions report a brightness failure with code -1.
							handler.sendMessage(handler.obtainMessage(0, 1, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				thread.start();
			}
		});
		/* 取消上传 */
		Button btn_cancel = (Button) CustomView.findViewById(R.id.btn_lum_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog; values the slider already wrote into mCfg2 stay
				// in memory but are neither sent nor saved.
				lumDialog.dismiss();
			}
		});
		/* 调整亮度 */
		
		final TextView mTextView = (TextView)CustomView.findViewById(R.id.tv_lum_value);
		final SeekBar mSeekBar = (SeekBar)CustomView.findViewById(R.id.seekbar_lum);
		// The dialog opens at the stored brightness, shown as a percentage.
		int lum = mCfg2.getmBrightness();
		mTextView.setText(lum+"%");
		mSeekBar.setProgress(lum);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mTextView.setText(progress+"%");
				// Each slider move writes into mCfg2 straight away, so OK sends the last slider
				// position.
				mCfg2.setmBrightness((byte)progress);
			}
		});
	}
	
	/**
	 * 通讯设置Wifi
	 */
	private void handle_wifi() {
		Builder wifiBuilder = myBuilder(R.layout.dialog_wifi);
		final AlertDialog wifiDialog = wifiBuilder.show();
		wifiDialog.setContentView(CustomView);
		wifiDialog.setCanceledOnTouchOutside(false);
		// 允许对话框中的输入框获取焦点并弹出输入法
		wifiDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Asks for the keyboard to show as soon as the dialog opens.
		wifiDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		/* 获取名称和密码 */
		final EditText edt_ssid = (EditText) CustomView.findViewById(R.id.edt_wifi_ssid);
		final EditText edt_pwd = (EditText) CustomView.findViewById(R.id.edt_wifi_pwd);
		// The fields start with the stored SSID and password.
		edt_ssid.setText(mWifi.getmSSid());
		edt_pwd.setText(mWifi.getmPwd());
		/* 对象监听 */
		edt_ssid.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit copies the trimmed text into mWifi, so OK sends what the field shows
				// without leading or trailing spaces.
				mWifi.setmSSid(edt_ssid.getText().toString().trim());
			}
		});
		edt_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The password is trimmed the same way, so spaces at its ends are never sent.
				mWifi.setmPwd(edt_pwd.getText().toString().trim());
			}
		});
		/* 确认上传 */
		Button btn_ok = (Button) CustomView.findViewById(R.id.btn_wifi_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiDialog.dismiss();
				m_Dialog = ProgressDialog.show(Home.this,
						getString(R.string.msg_wait), getString(R.string.msg_wifi),
						true);
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Sends the SSID and password; arg1 2 routes the result to the Wi-Fi case.
						try {
							// 发送数据包
							CJhaResult res = mPacket.commWifi(mWifi.getmSSid(),mWifi.getmPwd());
							Message message = new Message();
							message.arg1 = 2;
							message.arg2 = res.mRes;
							handler.sendMessage(message);						
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							// Exceptions report a Wi-Fi failure with code -1.
							handler.sendMessage(handler.obtainMessage(0, 2, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				thread.start();
			}
		});
		/* 取消上传 */
		Button btn_cancel = (Button) CustomView.findViewById(R.id.btn_wifi_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes without sending; edits already copied into mWifi stay there but
				// are not saved.
				wifiDialog.dismiss();
			}
		});
	}

}
