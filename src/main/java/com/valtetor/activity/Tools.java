/*
 * Provides a menu of device actions. Every click first checks for a Wi-Fi connection and does
 * nothing else without one. The power-on, power-off and time-sync entries run a Packet command on
 * a worker thread behind a progress dialog and post the result to handler, with arg1 1, 2 or 3
 * naming the action. The handler turns each result into a toast, or opens the search dialog on a
 * TCP-open error. The power and font entries start other activities, and pressing Back twice
 * within two seconds closes the screen.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.tools.NetCheck;
import com.valtetor.tools.PublicMethod;

import java.util.TimeZone;

@SuppressLint("HandlerLeak")
public class Tools extends Activity implements View.OnClickListener {

	private RelativeLayout rl_open = null;
	private RelativeLayout rl_close = null;
	private RelativeLayout rl_power = null;
	private RelativeLayout rl_timing = null;
	private RelativeLayout rl_font = null;
	/**
	 * Time of the last Back press that showed the exit prompt; 0 at start, so the first press
	 * always prompts.
	 */
	private long mExitTime = 0;

	private Packet mPacket = null;

	private ProgressDialog m_Dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);
		initClass();
		initTools();
		toolsListen();
	}

	private void initClass() {
		SharedPreferences mPreferences = getSharedPreferences(
				"Config", MODE_PRIVATE);

		mPacket = new Packet(mPreferences);
	}

	private void initTools() {
		rl_open = (RelativeLayout) findViewById(R.id.rl_tools_open);
		rl_close = (RelativeLayout) findViewById(R.id.rl_tools_close);
		rl_power = (RelativeLayout) findViewById(R.id.rl_tools_power);
		rl_timing = (RelativeLayout) findViewById(R.id.rl_tools_timing);
		rl_font = (RelativeLayout) findViewById(R.id.rl_tools_font);
	}

	private void toolsListen() {
		rl_open.setOnClickListener(this);
		rl_close.setOnClickListener(this);
		rl_power.setOnClickListener(this);
		rl_timing.setOnClickListener(this);
		rl_font.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back press shows a prompt and records the time. A press at t plus 1500 ms
			// then finishes the screen, while one at t plus 2500 ms prompts again and resets the
			// time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.msg_exit, Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();

			} else {
				Tools.this.finish();
			}
			return true;
		}
		// Other keys, such as volume, keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		// Without Wi-Fi, only the Wi-Fi message is shown, even for the entries that just open
		// another activity.
		if (!NetCheck.isWifiConnected(getApplicationContext())) {
			NetCheck.wifiMessage(getApplicationContext());
		} else {
			switch (arg0.getId()) {
			case R.id.rl_tools_timing:
				m_Dialog = ProgressDialog
						.show(Tools.this, getString(R.string.msg_wait),
								getString(R.string.msg_timing), true);
				Thread th3 = new Thread() {
					public void run() {
						try {
							// The time sent is local standard time in whole seconds since the
							// epoch. The raw offset leaves out daylight saving, so UTC+8 adds
							// 28,800 s whatever the season.
							TimeZone tz = TimeZone.getDefault();
							int ct = (int) ((tz.getRawOffset() + System
									.currentTimeMillis()) / 1000);
							Packet.CJhaResult res = mPacket.commTiming(ct);
							Message message = new Message();
							message.arg1 = 3;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 3, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				th3.start();
				break;
			case R.id.rl_tools_open:
				m_Dialog = ProgressDialog
						.show(Tools.this, getString(R.string.msg_wait),
								getString(R.string.msg_power_open), true);
				Thread th1 = new Thread() {
					public void run() {
						try {
							// Argument 0x01 turns power on and 0x00 turns it off below; results
							// come back under arg1 1 and 2, or with arg2 -1 on an exception.
							Packet.CJhaResult res = mPacket.commPower((byte) 0x01);
							Message message = new Message();
							message.arg1 = 1;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 1, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				th1.start();
				break;
			case R.id.rl_tools_close:
				m_Dialog = ProgressDialog
						.show(Tools.this, getString(R.string.msg_wait),
								getString(R.string.msg_power_close), true);
				Thread th2 = new Thread() {
					public void run() {
						try {
							Packet.CJhaResult res = mPacket.commPower((byte) 0x00);
							Message message = new Message();
							message.arg1 = 2;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 2, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				th2.start();
				break;
			case R.id.rl_tools_power:
				Intent intentPower = new Intent(getApplicationContext(),
						Power.class);
				Tools.this.startActivity(intentPower);
				break;
			case R.id.rl_tools_font:
				Intent intentFont = new Intent(getApplicationContext(),
						Font.class);
				Tools.this.startActivity(intentFont);
				break;
			default:
				break;
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int errorcode = msg.arg2;
			String msg_str = null;
			// The TCP-open error is checked before the operation code, so it overrides every case.
			if (errorcode == Packet.mErrorTcpOpen) {
				PublicMethod.searchAlertDialog(Tools.this, handler, mPacket);
			} else {
				switch (msg.arg1) {
				case 0:
					// Each case shows a success string on code 0; otherwise it shows a failure
					// string with the numeric code appended.
					if (errorcode == 0) {
						msg_str = getString(R.string.error_search_success);
					} else {
						msg_str = getString(R.string.error_search_failed);
						msg_str += Integer.toString(errorcode);
					}
					break;
				case 1:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_power_on_success);
					} else {
						msg_str = getString(R.string.error_power_on_failed);
						msg_str += Integer.toString(errorcode);
					}
					break;
				case 2:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_power_off_success);
					} else {
						msg_str = getString(R.string.error_power_off_failed);
						msg_str += Integer.toString(errorcode);
					}
					break;
				case 3:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_timing_success);
					} else {
						msg_str = getString(R.string.error_timing_failed);
						msg_str += Integer.toString(errorcode);
					}
					break;
				default:
					break;
				}
				if (msg_str != null) {
					Toast toast = Toast.makeText(getApplicationContext(),
							msg_str, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};
}
