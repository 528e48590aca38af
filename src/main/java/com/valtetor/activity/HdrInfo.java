/*
 * Shows a device's model, hardware and software versions and the newest available upgrade, and
 * lets the user push that upgrade. onCreate builds the Packet and HdrUpgrade objects, binds the
 * views and calls loadData. loadData's background thread asks the device for system info and posts
 * the reply to handler. The handler fills the text views and shows the upgrade button only when a
 * newer version exists. The button's own thread sends the upgrade using mHwid and mSwver, which
 * the handler set, and posts its result back the same way.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.comm.Packet.CJhaResult;
import com.valtetor.hardware.HdrUpgrade;
import com.valtetor.tools.Convert;
import com.valtetor.tools.PublicMethod;

/**
 * 描述：硬件信息显示
 */

@SuppressLint("HandlerLeak")
public class HdrInfo extends Activity{
	
	// 后退，在线升级
	private RelativeLayout rl_back, rl_send;
	// 型号，硬件版本，软件版本，最新版本
	private TextView tv_id, tv_hver, tv_sver, tv_new;
	// 对话框
	private ProgressDialog m_Dialog;

	// 类对象
	private Packet mPacket;
	private HdrUpgrade mUpgrade;

	// 临时参数
	private int mHwid, mSwver;
	
	/*
	 * 界面刷新
	 * */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msg_str = null;
			// arg1 says which request the message answers (0 search, 1 system info, 2 upgrade) and
			// arg2 carries its result code, 0 meaning success.
			int errorcode = msg.arg2;
			// A TCP open failure from any request skips the per-request toast and opens the device
			// search dialog instead, which is given this handler.
			if(errorcode == Packet.mErrorTcpOpen){
				PublicMethod.searchAlertDialog(HdrInfo.this, handler, mPacket);
			}else{
				switch (msg.arg1) {
				case 0: // 搜索设备
					if (errorcode == 0) {
						msg_str = getString(R.string.error_search_success);
					} else {
						msg_str = getString(R.string.error_search_failed)
								+ Integer.toString(errorcode);
					}
					break;
				case 1: // 获取系统信息
					if (errorcode == 0) {
						byte[] recv = (byte[]) msg.obj;
						// Bytes 4 to 7 hold the hardware version and bytes 8 to 11 the software
						// version, printed from the highest index down: bytes 4..7 holding 1, 2,
						// 3, 4 show as 4.3.2.1.
						tv_hver.setText(String.format("%d.%d.%d.%d", recv[7], recv[6], recv[5], recv[4]));
						tv_sver.setText(String.format("%d.%d.%d.%d", recv[11], recv[10], recv[9], recv[8]));
						mHwid = Convert.bytesToInt(recv, 0);
						// mHwid and mSwver are kept for the upgrade thread; a getLatest result of
						// -1 is taken as no upgrade file for this hardware.
						mSwver = mUpgrade.getLatest(mHwid);
						// 有在线升级文件可以用
						if (mSwver != -1) {
							// 获取型号和软件版本号
							tv_id.setText(mUpgrade.getModel());
							byte[] new_sver = Convert.intToBytes(mSwver);
							// The latest version is split back into bytes and printed in the same
							// high-to-low order as the device's own versions.
							tv_new.setText(String.format("%d.%d.%d.%d", new_sver[3], new_sver[2], new_sver[1], new_sver[0]));
							int swver = Convert.bytesToInt(recv, 8);
							// The upgrade button appears only when the available version is
							// numerically greater than the device's current software version, read
							// from byte 8.
							if (mSwver > swver) {
								rl_send.setVisibility(View.VISIBLE);
							} else {
								rl_send.setVisibility(View.INVISIBLE);
							}
						}
						// 没有在线升级文件
						else {
							// 获取型号和软件版本号
							tv_id.setText(String.format("%d.%d.%d.%d", recv[3], recv[2], recv[1], recv[0]));
							tv_new.setText(R.string.hdr_unknow);
							rl_send.setVisibility(View.INVISIBLE);
						}
					} else {
						msg_str = getString(R.string.error_power_sysinfo_failed)
								+ Integer.toString(errorcode);
					}
					break;
				case 2: // 在线升级
					if (errorcode == 0) {
						// A successful upgrade hides the button again.
						rl_send.setVisibility(View.INVISIBLE);
						msg_str = getString(R.string.error_update_success);
					} else {
						msg_str = getString(R.string.error_update_failed)
								+ Integer.toString(errorcode);
					}
					break;
				default:
					break;
				}
				// Cases that set no text, such as a successful system info read, show no toast.
				if (msg_str != null) {
					Toast.makeText(getApplicationContext(), msg_str, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};
	
	/*
	 * 重写的方法
	 * */
	
	/**
	 * 显示界面并获取系统信息
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hardware_info);
		initClass();
		initTools();
		toolsListen();
		loadData();
	}
	
	/*
	 * 初始化方法
	 * */

	/**
	 * 初始化对象和参数
	 * */
	private void initClass(){
		// Packet is built from the shared Config preferences, the same store Home reads and
		// writes.
		SharedPreferences mPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		mPacket = new Packet(mPreferences);
		mUpgrade = new HdrUpgrade();
	}
	/**
	 * 初始化控件
	 * */
	private void initTools(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_hdr_back);
		rl_send = (RelativeLayout) findViewById(R.id.rl_hdr_send);
		tv_id = (TextView) findViewById(R.id.tv_hdr_id);
		tv_hver = (TextView) findViewById(R.id.tv_hdr_hver);
		tv_sver = (TextView) findViewById(R.id.tv_hdr_sver);
		tv_new = (TextView) findViewById(R.id.tv_hdr_new);
	}
	/**
	 * 控件监听
	 * */
	private void toolsListen(){
		// 后退
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HdrInfo.this.finish();
			}
		});
		// 在线升级
		rl_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blocking progress dialog covers the upgrade, and the worker thread dismisses
				// it when it ends.
				m_Dialog = ProgressDialog.show(HdrInfo.this,
						getString(R.string.msg_wait), getString(R.string.msg_update),
						true);
				Thread th_update = new Thread() {
					@Override
					public void run() {
						// Reads the upgrade file for mHwid from the app assets and sends it with
						// the target version; the result is posted with arg1 2 so the handler
						// reports it as an upgrade.
						try {
							//获取软件升级数据
							byte[] data = mUpgrade.getData(getResources().getAssets(), mHwid);
							// 发送数据包
							CJhaResult res = mPacket.commUpgrade(data, mHwid, mSwver);
							Message message = new Message();
							message.arg1 = 2;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							// Any exception is reported as an upgrade failure with code -1, via
							// obtainMessage with what 0, arg1 2 and arg2 -1.
							handler.sendMessage(handler.obtainMessage(0, 2, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}				
				};
				th_update.start();
			}
		});
	}
	/*
	 * 私有方法
	 * */
	
	/**
	 * 获取系统信息
	 * */
	private void loadData() {
		// The upgrade button stays hidden until the system info reply shows a newer version
		// exists.
		rl_send.setVisibility(View.INVISIBLE);
		//获取系统信息
		m_Dialog = ProgressDialog.show(HdrInfo.this,
				getString(R.string.msg_wait), getString(R.string.msg_get_sysinfo),
				true);
		Thread th_load = new Thread() {
			@Override
			public void run() {
				try {
					// System info is requested on a worker thread so the network call stays off
					// the UI thread; the raw reply bytes reach the handler in obj.
					CJhaResult res = mPacket.commSysInfo(null);
					Message message = new Message();
					message.arg1 = 1;
					message.arg2 = res.mRes;
					message.obj = res.mData;
					handler.sendMessage(message);
				} 
				catch (Exception e) {
					m_Dialog.dismiss();
					e.printStackTrace();
					// A failure here is reported as a system info error with code -1.
					handler.sendMessage(handler.obtainMessage(0, 1, -1));
				} 
				finally {
					m_Dialog.dismiss();
				}
			}
		};
		th_load.start();
	}
	
}
