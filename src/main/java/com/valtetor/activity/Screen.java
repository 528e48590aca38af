/*
 * Lets the user view and edit a display configuration held in a ScreenCfg1. It loads saved values
 * from shared preferences and fills five spinners and two high/low toggle images. It then reads
 * the live configuration from the device on a worker thread and applies the reply. Worker threads
 * report through handler, with arg1 naming the operation and arg2 the result code, so all widget
 * and toast updates run on the main thread. mCfg1 is the one shared state: listeners, the handler
 * and the send and save paths all read or change it.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.screen.ScreenCfg1;
import com.valtetor.screen.ScreenData;
import com.valtetor.tools.CItem;
import com.valtetor.tools.Convert;
import com.valtetor.tools.PublicMethod;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class Screen extends Activity implements AdapterView.OnItemSelectedListener {

	private RelativeLayout rl_back = null;
	private RelativeLayout rl_send = null;
	private Spinner sp_type = null;
	private Spinner sp_width = null;
	private Spinner sp_height = null;
	private Spinner sp_st = null;
	private Spinner sp_sck = null;
	private ImageView iv_oe = null;
	private ImageView iv_data = null;

	private SharedPreferences mPreferences = null;

	/**
	 * Configuration entries from ScreenData, in spinner order; a type value is used as an index
	 * into this list.
	 */
	private List<ScreenData.BaseCfg> mList = null;

	private ScreenCfg1 mCfg1 = null;
	private Packet mPacket = null;

	private ProgressDialog m_Dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);
		initData();
		initTools();
		initView();
		toolsListen();
		readData();
	}

	private void initData() {
		mPreferences = getSharedPreferences("Config",
				MODE_PRIVATE);
		mPacket = new Packet(mPreferences);
		mCfg1 = new ScreenCfg1();
		mCfg1.loadConfig(mPreferences);
	}

	private void readData() {
		// The worker posts arg1 1 on success with the reply bytes in obj; on an exception it posts
		// arg1 1 with arg2 -1, so the handler shows the read-failed toast.
		m_Dialog = ProgressDialog.show(Screen.this,
				getString(R.string.msg_wait),
				getString(R.string.msg_get_screen), true);
		Thread th_load = new Thread() {
			public void run() {
				try {
					Packet.CJhaResult res = mPacket.commReadCfg1();
					Message msg = new Message();
					msg.arg1 = 1;
					msg.arg2 = res.mRes;
					msg.obj = res.mData;
					handler.sendMessage(msg);
				} catch (Exception e) {
					m_Dialog.dismiss();
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, 1, -1));
				} finally {
					m_Dialog.dismiss();
				}
			}
		};
		th_load.start();
	}

	private void initTools() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_screen_back);
		rl_send = (RelativeLayout) findViewById(R.id.rl_screen_send);
		sp_type = (Spinner) findViewById(R.id.sp_screen_type);
		sp_width = (Spinner) findViewById(R.id.sp_screen_width);
		sp_height = (Spinner) findViewById(R.id.sp_screen_height);
		sp_st = (Spinner) findViewById(R.id.sp_screen_st);
		sp_sck = (Spinner) findViewById(R.id.sp_screen_sck);
		iv_oe = (ImageView) findViewById(R.id.iv_screen_oe);
		iv_data = (ImageView) findViewById(R.id.iv_screen_data);
	}

	private static void setSpinnerItemSelectedByValue(Spinner spinner,
			String value) {
		SpinnerAdapter apsAdapter = spinner.getAdapter(); // 得到SpinnerAdapter对象
		int k = apsAdapter.getCount();
		for (int i = 0; i < k; i++) {
			if (value.equals(apsAdapter.getItem(i).toString())) {
				spinner.setSelection(i, true);// 默认选中项
				break;
			}
		}
	}

	private void initView() {
		ScreenData screenData = new ScreenData();
		mList = screenData.getCfgFromXml();
		int i = 0;
		if (mList.size() > 0) {
			List<CItem> lst_type = new ArrayList<CItem>();
			for (i = 0; i < mList.size(); i++) {
				lst_type.add(new CItem(mList.get(i).getmID(), mList.get(i)
						.getmDes()));
			}
			ArrayAdapter<CItem> ad_type = new ArrayAdapter<CItem>(
					Screen.this, android.R.layout.simple_spinner_item,
					lst_type);
			ad_type.setDropDownViewResource(R.layout.drop_down_item);
			sp_type.setAdapter(ad_type);
			// The saved type is used as a list index, and the item is then matched by description,
			// so it is skipped when the index is past the end.
			if (mList.size() > mCfg1.getmType()) {
				setSpinnerItemSelectedByValue(sp_type,
						mList.get(mCfg1.getmType()).getmDes());
			}
		}

		List<CItem> lst_w = new ArrayList<CItem>();
		// Widths run from 32 to 1024 in steps of 16, giving 63 entries whose ID and text are the
		// same number.
		for (i = 32; i <= 1024; i = i + 16) {
			lst_w.add(new CItem(String.valueOf(i), String.valueOf(i)));
		}
		ArrayAdapter<CItem> ad_w = new ArrayAdapter<CItem>(Screen.this,
				android.R.layout.simple_spinner_item, lst_w);
		ad_w.setDropDownViewResource(R.layout.drop_down_item);
		sp_width.setAdapter(ad_w);
		setSpinnerItemSelectedByValue(sp_width,
				String.valueOf(mCfg1.getmWidth()));

		List<CItem> lst_h = new ArrayList<CItem>();
		// Heights run from 16 to 256 in steps of 8, giving 31 entries.
		for (i = 16; i <= 256; i = i + 8) {
			lst_h.add(new CItem(String.valueOf(i), String.valueOf(i)));
		}
		ArrayAdapter<CItem> ad_h = new ArrayAdapter<CItem>(Screen.this,
				android.R.layout.simple_spinner_item, lst_h);
		ad_h.setDropDownViewResource(R.layout.drop_down_item);
		sp_height.setAdapter(ad_h);
		setSpinnerItemSelectedByValue(sp_height,
				String.valueOf(mCfg1.getmHeight()));

		String[] arr_st = getResources().getStringArray(R.array.screen_st);
		List<CItem> lst_st = new ArrayList<CItem>();
		// Item IDs are the array indices, so setSelection with the stored ST value picks the
		// matching entry directly; the same holds for SCK below.
		for (i = 0; i < arr_st.length; i++) {
			lst_st.add(new CItem(String.valueOf(i), arr_st[i]));
		}
		ArrayAdapter<CItem> ad_st = new ArrayAdapter<CItem>(Screen.this,
				android.R.layout.simple_spinner_item, lst_st);
		ad_st.setDropDownViewResource(R.layout.drop_down_item);
		sp_st.setAdapter(ad_st);
		sp_st.setSelection(mCfg1.getmST());

		String[] arr_sck = getResources().getStringArray(R.array.screen_sck);
		List<CItem> lst_sck = new ArrayList<CItem>();
		for (i = 0; i < arr_sck.length; i++) {
			lst_sck.add(new CItem(String.valueOf(i), arr_sck[i]));
		}
		ArrayAdapter<CItem> ad_sck = new ArrayAdapter<CItem>(Screen.this,
				android.R.layout.simple_spinner_item, lst_sck);
		ad_sck.setDropDownViewResource(R.layout.drop_down_item);
		sp_sck.setAdapter(ad_sck);
		sp_sck.setSelection(mCfg1.getmSCK());

		// Each image shows the stored level, and its click listener flips the flag and the image
		// together so the two stay in step.
		if (mCfg1.ismOE()) {
			iv_oe.setBackgroundResource(R.drawable.img_hight);
		} else {
			iv_oe.setBackgroundResource(R.drawable.img_low);
		}

		if (mCfg1.ismDATA()) {
			iv_data.setBackgroundResource(R.drawable.img_hight);
		} else {
			iv_data.setBackgroundResource(R.drawable.img_low);
		}
	}

	private void toolsListen() {
		sp_type.setOnItemSelectedListener(this);
		sp_width.setOnItemSelectedListener(this);
		sp_height.setOnItemSelectedListener(this);
		sp_st.setOnItemSelectedListener(this);
		sp_sck.setOnItemSelectedListener(this);

		iv_oe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCfg1.ismOE()) {
					iv_oe.setBackgroundResource(R.drawable.img_low);
					mCfg1.setmOE(false);
				} else {
					iv_oe.setBackgroundResource(R.drawable.img_hight);
					mCfg1.setmOE(true);
				}
			}
		});

		iv_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCfg1.ismDATA()) {
					iv_data.setBackgroundResource(R.drawable.img_low);
					mCfg1.setmDATA(false);
				} else {
					iv_data.setBackgroundResource(R.drawable.img_hight);
					mCfg1.setmDATA(true);
				}
			}
		});

		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the edited config before closing, so changes persist even when they were
				// never sent to the device.
				mCfg1.saveConfig(mPreferences);
				Screen.this.finish();
			}
		});

		rl_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_Dialog = ProgressDialog.show(Screen.this,
						getString(R.string.msg_wait),
						getString(R.string.msg_screen), true);
				Thread thread = new Thread() {
					public void run() {
						try {
							// Serialises the current mCfg1 and sends it; the result comes back
							// under arg1 2, or under arg1 2 with arg2 -1 when an exception occurs.
							Packet.CJhaResult res = mPacket.commScreenCfg1(mCfg1
									.getData());
							Message msg = new Message();
							msg.arg1 = 2;
							msg.arg2 = res.mRes;
							handler.sendMessage(msg);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(0, 2, -1));
						} finally {
							m_Dialog.dismiss();
						}
					}
				};
				thread.start();
			}
		});
	}

	private void updateUiInfo1(byte info) {
		// Decodes the packed byte into the four fields, stores them in mCfg1, then redraws both
		// images and both spinners. For example, 0x94 gives OE high, data low, ST 1 and SCK 2.
		boolean oe = false;
		boolean data = false;
		byte st = 0;
		byte sck = 0;

		// info数据结构：
		// BIT0：无
		// BIT1：无
		// BIT2：OE 0-低电平 1-高电平
		// BIT3：RED0 0-低电平 1-高电平
		// BIT4-BIT5：ST
		// BIT6-BIT7：SCK
		if (((info & 0x04) >> 2) == 0) {
			oe = false;
		} else {
			oe = true;
		}
		if (((info & 0x08) >> 3) == 0) {
			data = false;
		} else {
			data = true;
		}
		st = (byte) ((info & 0x30) >> 4);
		sck = (byte) ((info & 0xc0) >> 6);

		mCfg1.setmOE(oe);
		mCfg1.setmDATA(data);
		mCfg1.setmST(st);
		mCfg1.setmSCK(sck);

		if (mCfg1.ismOE()) {
			iv_oe.setBackgroundResource(R.drawable.img_hight);
		} else {
			iv_oe.setBackgroundResource(R.drawable.img_low);
		}

		if (mCfg1.ismDATA()) {
			iv_data.setBackgroundResource(R.drawable.img_hight);
		} else {
			iv_data.setBackgroundResource(R.drawable.img_low);
		}

		sp_st.setSelection(mCfg1.getmST());
		sp_sck.setSelection(mCfg1.getmSCK());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The view is styled on each selection to keep the shown entry readable. This assumes the
		// item layout is a TextView; it is null when the row is not laid out yet.
		TextView tv = (TextView) view;
		if (tv != null) {
			tv.setTextSize(16.0f);
			tv.setSingleLine(false);
			tv.setTextColor(Color.BLACK);
		}
		parent.setVisibility(View.VISIBLE);
		switch (parent.getId()) {
		case R.id.sp_screen_type:

			// Picking a type copies its ID into mCfg1 and applies that type's preset signal
			// settings through updateUiInfo1.
			String str = ((CItem) sp_type.getSelectedItem()).GetID();
			short val = Short.valueOf(str);

			mCfg1.setmType(val);

			ScreenData screenData = new ScreenData();
			// Reads the list afresh from ScreenData instead of using the field of the same name.
			List<ScreenData.BaseCfg> mList = screenData.getCfgFromXml();
			for (int i = 0; i < mList.size(); i++) {
				short type = Short.valueOf(mList.get(i).getmID());
				if (val == type) {
					String str_mod = mList.get(i).getmMod();
					byte[] data_mod = Convert.convertStringToByte(str_mod);
					// Bytes 4 and 5 of the preset form one info byte, with byte 5 in the high
					// nibble. Byte 4 = 0x04 and byte 5 = 0x09 give 0x94. The preset string must
					// convert to at least six bytes.
					byte info1 = (byte) (data_mod[4] | (data_mod[5] << 4));
					updateUiInfo1(info1);
				}
			}
			break;
		case R.id.sp_screen_width:
			String str_w = ((CItem) sp_width.getSelectedItem()).GetID();
			short val_w = Short.valueOf(str_w);
			mCfg1.setmWidth(val_w);
			break;
		case R.id.sp_screen_height:
			String str_h = ((CItem) sp_height.getSelectedItem()).GetID();
			short val_h = Short.valueOf(str_h);
			mCfg1.setmHeight(val_h);
			break;
		case R.id.sp_screen_st:
			String str_st = ((CItem) sp_st.getSelectedItem()).GetID();
			// The ID is an index string, parsed as a short and narrowed to a byte.
			byte val_st = (byte) Short.valueOf(str_st).shortValue();
			mCfg1.setmST(val_st);
			break;
		case R.id.sp_screen_sck:
			String str_sck = ((CItem) sp_sck.getSelectedItem()).GetID();
			byte val_sck = (byte) Short.valueOf(str_sck).shortValue();
			mCfg1.setmSCK(val_sck);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mCfg1.saveConfig(mPreferences);
			Screen.this.finish();
			return true;
		}
		// Only Back is acted on here, and it saves the config before closing the screen. Other
		// keys, such as volume, keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int errorcode = msg.arg2;
			String msg_str = null;
			// A TCP-open error opens the search dialog instead of a toast, whatever operation
			// caused it.
			if (errorcode == Packet.mErrorTcpOpen) {
				PublicMethod.searchAlertDialog(Screen.this, handler, mPacket);
			} else {
				switch (msg.arg1) {
				case 0:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_search_success);
					} else {
						msg_str = getString(R.string.error_search_failed);
						msg_str += Integer.toString(errorcode);
					}
					break;
				case 1:
					if (errorcode == 0) {
						// On a parsed reply, the spinners and toggles are updated and msg_str
						// stays null, so no toast appears. A reply that fails to parse shows the
						// unknown-data message.
						if (mCfg1.parseCfg1((byte[]) msg.obj)) {
							if (mList.size() > mCfg1.getmType()) {
								setSpinnerItemSelectedByValue(
										sp_type,
										mList.get(mCfg1.getmType()).getmDes());
							}
							setSpinnerItemSelectedByValue(sp_width,
									String.valueOf(mCfg1.getmWidth()));
							setSpinnerItemSelectedByValue(sp_height,
									String.valueOf(mCfg1.getmHeight()));

							updateUiInfo1(mCfg1.getmInfo1());
						} else {
							msg_str = getString(R.string.error_screen_getunknow);
						}
					} else {
						msg_str = getString(R.string.error_screen_getfailed);
					}
					break;
				case 2:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_screen_success);
					} else {
						msg_str = getString(R.string.error_screen_failed);
						// Failure toasts append the numeric result code to the message text.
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
