/*
 * Shows and edits a device's timed power schedule, which has an on/off flag, a seven-bit set of
 * repeat days, and an open time and a close time. On create it reads the schedule on a background
 * thread through Packet.commPowerGet. The result comes back to the UI thread through the handler,
 * which decodes it into the shared TimePower object and fills the views. Click and time listeners
 * are attached only when that reply, or a connection-open error, reaches the handler. They then
 * edit TimePower in place, and the send button encodes it with getPowerData and writes it with
 * commPowerSet on another background thread.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.tools.Convert;
import com.valtetor.tools.PublicMethod;

@SuppressLint("HandlerLeak")
public class Power extends Activity {
	private SharedPreferences mPreferences;
	private Packet mPacket;
	/**
	 * Progress dialog of the read or send that is running; each new operation replaces this
	 * reference.
	 */
	private ProgressDialog m_Dialog;
	/**
	 * Layout of the repeat-day dialog, inflated again by myBuilder each time it opens, so its
	 * checkboxes start unchecked.
	 */
	private View CustomView;

	/**
	 * The one copy of the schedule: filled from the device reply, changed by the listeners, and
	 * read by the send thread when it encodes.
	 */
	private TimePower mPower;
	
	private RelativeLayout rl_back;
	private RelativeLayout rl_send;
	private ImageView iv_ctrl;
	private RelativeLayout rl_repet;
	private TextView tv_repet;
	private TimePicker tp_open;
	private TimePicker tp_close;

	/**
	 * Runs on the UI thread. arg1 names the operation (0 search, 1 read, 2 send) and arg2 carries
	 * its result code, where 0 means success and -1 is what the worker threads post when their
	 * call throws.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String msg_str = null;
			int errorcode = msg.arg2;
			// A connection-open failure skips the per-operation toast; listeners are still
			// attached so the screen stays usable, and the search dialog is shown.
			if(errorcode == Packet.mErrorTcpOpen)
			{
				toolsListen();
				PublicMethod.searchAlertDialog(Power.this, handler, mPacket);
			}
			else
			{
				switch(msg.arg1)
				{
					case 0:
						if(errorcode == 0)
						{
							msg_str = getString(R.string.error_search_success);
						}
						else
						{
							msg_str = getString(R.string.error_search_failed)+Integer.toString(errorcode);
						}
						break;
					case 1:
						if(errorcode == 0)
						{
							// msg.obj holds the raw reply bytes; parseTimePower ignores a null
							// array or one shorter than eight bytes and keeps the earlier values.
							mPower.parseTimePower((byte[])msg.obj);
							updateUI();
						}
						else
						{
							msg_str = getString(R.string.error_timepower_failed)+Integer.toString(errorcode);
						}
						// Listeners are attached here after the read, whether it succeeded or
						// failed, so the picker changes made by updateUI above do not reach the
						// time listeners.
						toolsListen();
						break;
					case 2:
						if(errorcode == 0)
						{
							msg_str = getString(R.string.error_timepower_success);
						}
						else
						{
							msg_str = getString(R.string.error_timepower_failed)+Integer.toString(errorcode);
						}
						break;
					default:
						break;
				}
				// A successful read sets no text, so it shows no toast.
				if(msg_str != null)
					Toast.makeText(getApplicationContext(), msg_str, Toast.LENGTH_SHORT).show();
			}
		}
	};
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_power);
		// Order matters: initData creates mPacket and mPower, initTools looks up the views that
		// initView styles, and readData needs both.
		initData();
		initTools();
		initView();
		readData();
	}
	
	private void initData()
	{
		mPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		mPacket = new Packet(mPreferences);
		mPower = new TimePower();
	}
	
	private void initTools()
	{
		rl_back = (RelativeLayout)findViewById(R.id.rl_power_back);
		rl_send = (RelativeLayout)findViewById(R.id.rl_power_send);
		iv_ctrl = (ImageView)findViewById(R.id.iv_power_ctrl);
		rl_repet = (RelativeLayout)findViewById(R.id.rl_power_repet);
		tv_repet = (TextView)findViewById(R.id.tv_power_repet);
		tp_open = (TimePicker)findViewById(R.id.tp_power_open);
		tp_close = (TimePicker)findViewById(R.id.tp_power_close);
	}
	
	private void initView()
	{
		iv_ctrl.setBackgroundResource(R.drawable.img_close);
		tv_repet.setText(getString(R.string.power_repeet));
		tv_repet.setTextColor(Color.GRAY);
		tp_open.setIs24HourView(true);
		tp_open.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		tp_close.setIs24HourView(true);
		tp_close.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	private void updateUI()
	{
		// Any nonzero flag shows the open image; only 0x00 counts as off.
		if(mPower.getmCtrl() == (byte)0x00)
			iv_ctrl.setBackgroundResource(R.drawable.img_close);
		else
			iv_ctrl.setBackgroundResource(R.drawable.img_open);

		updateRepet();

		tp_open.setCurrentHour((int)mPower.getmHour_open());
		tp_open.setCurrentMinute((int)mPower.getmMinute_open());
		
		tp_close.setCurrentHour((int)mPower.getmHour_close());
		tp_close.setCurrentMinute((int)mPower.getmMinute_close());
	}
	
	/**
	 * Builds the repeat label from mRepet, checking bit 0 first (week2_7) and then bits 1 to 6
	 * (week2_1 to week2_6); for example 0x05 appends week2_7 and then week2_2.
	 */
	private void updateRepet()
	{
		String text = "";
		byte mRepet = mPower.getmRepet();
		if((mRepet&0x01) == 0x01)
			text += getString(R.string.week2_7);
		if(((mRepet&0x02)>>1) == 0x01)
			text += getString(R.string.week2_1);
		if(((mRepet&0x04)>>2) == 0x01)
			text += getString(R.string.week2_2);
		if(((mRepet&0x08)>>3) == 0x01)
			text += getString(R.string.week2_3);
		if(((mRepet&0x10)>>4) == 0x01)
			text += getString(R.string.week2_4);
		if(((mRepet&0x20)>>5) == 0x01)
			text += getString(R.string.week2_5);
		if(((mRepet&0x40)>>6) == 0x01)
			text += getString(R.string.week2_6);
		if(text.length() > 0)
		{
			// The last character of the joined text is dropped before it is shown.
			tv_repet.setText(text.substring(0, text.length()-1));
			tv_repet.setTextColor(Color.BLACK);
		}
		else
		{
			// With no bits set, the gray placeholder from initView is restored.
			tv_repet.setText(getString(R.string.power_repeet));
			tv_repet.setTextColor(Color.GRAY);
		}
	}
	
	private void readData()
	{
		// Indeterminate dialog; the finally block below dismisses it however the read ends.
		m_Dialog = ProgressDialog.show(Power.this, getString(R.string.msg_wait), getString(R.string.msg_timepower_get), true);
		Thread th_load = new Thread(){
			public void run()
			{
				try{
					Packet.CJhaResult res;
					// Blocking call, so it runs off the UI thread; the result goes to the handler
					// instead of touching views here.
					res = mPacket.commPowerGet();
					Message msg = new Message();
		  			msg.arg1 = 1;
		  			msg.arg2 = res.mRes;
					msg.obj = res.mData;
					handler.sendMessage(msg);
				}catch(Exception e){m_Dialog.dismiss();e.printStackTrace();handler.sendMessage(handler.obtainMessage(0, 1, -1));}
				finally{m_Dialog.dismiss();}
			}
		};
		th_load.start();
	}
	
	/**
	 * Attaches every listener on the screen. It is called from the handler after the read reply or
	 * a connection-open error, so nothing responds to clicks while the first read is pending.
	 */
	private void toolsListen()
	{
		rl_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_Dialog = ProgressDialog.show(Power.this, getString(R.string.msg_wait), getString(R.string.msg_timepower_set), true);
				Thread th_send = new Thread(){
					public void run()
					{
						try{
							// Encodes mPower as it is when this thread runs; edits made afterwards
							// are not part of this send.
							byte[] data = mPower.getPowerData();
							Packet.CJhaResult res;
							res = mPacket.commPowerSet(data);
							Message msg = new Message();
							// arg1 2 selects the send branch in the handler; reply data is not
							// passed on.
							msg.arg1 = 2;
							msg.arg2 = res.mRes;
							handler.sendMessage(msg);
						}catch(Exception e){m_Dialog.dismiss();e.printStackTrace();handler.sendMessage(handler.obtainMessage(0, 2, -1));}
						finally{m_Dialog.dismiss();}
					}
				};
				th_send.start();
			}
		});
		iv_ctrl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mPower.getmCtrl() == (byte)0x00)
				{
					mPower.setmCtrl((byte)0x01);
					iv_ctrl.setBackgroundResource(R.drawable.img_open);
				}
				else
				{
					mPower.setmCtrl((byte)0x00);
					iv_ctrl.setBackgroundResource(R.drawable.img_close);
				}
			}
		});
		rl_repet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// myBuilder inflates a fresh CustomView, which then replaces the dialog's content
				// right after show.
				AlertDialog.Builder lumBuilder = myBuilder(R.layout.dialog_power);
				final AlertDialog dialog = lumBuilder.show();
				dialog.setContentView(CustomView);
				dialog.setCanceledOnTouchOutside(false);
				
				final CheckBox cb7 = (CheckBox)CustomView.findViewById(R.id.cb_power_7);
				final CheckBox cb1 = (CheckBox)CustomView.findViewById(R.id.cb_power_1);
				final CheckBox cb2 = (CheckBox)CustomView.findViewById(R.id.cb_power_2);
				final CheckBox cb3 = (CheckBox)CustomView.findViewById(R.id.cb_power_3);
				final CheckBox cb4 = (CheckBox)CustomView.findViewById(R.id.cb_power_4);
				final CheckBox cb5 = (CheckBox)CustomView.findViewById(R.id.cb_power_5);
				final CheckBox cb6 = (CheckBox)CustomView.findViewById(R.id.cb_power_6);
				// Checkboxes are set from mRepet before their listeners exist, so these setChecked
				// calls do not change mPower.
				byte mRepet = mPower.getmRepet();
				if((mRepet&0x01) == 0x01)
					cb7.setChecked(true);
				if(((mRepet&0x02)>>1) == 0x01)
					cb1.setChecked(true);
				if(((mRepet&0x04)>>2) == 0x01)
					cb2.setChecked(true);
				if(((mRepet&0x08)>>3) == 0x01)
					cb3.setChecked(true);
				if(((mRepet&0x10)>>4) == 0x01)
					cb4.setChecked(true);
				if(((mRepet&0x20)>>5) == 0x01)
					cb5.setChecked(true);
				if(((mRepet&0x40)>>6) == 0x01)
					cb6.setChecked(true);
				// Each box ORs its bit in or ANDs it out with the complement mask; for example
				// 0x03 with cb1 cleared gives 0x03 & 0xFD = 0x01. Changes land in mPower at once;
				// OK only refreshes the label, and cancel closes the dialog without undoing them.
				cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb7.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x01));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xFE));
					}
				});
				cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb1.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x02));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xFD));
					}
				});
				cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb2.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x04));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xFB));
					}
				});
				cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb3.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x08));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xF7));
					}
				});
				cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb4.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x10));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xEF));
					}
				});
				cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb5.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x20));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xDF));
					}
				});
				cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(cb6.isChecked())
							mPower.setmRepet((byte)(mPower.getmRepet()|0x40));
						else
							mPower.setmRepet((byte)(mPower.getmRepet()&0xBF));
					}
				});
				
				Button btn_ok = (Button)CustomView.findViewById(R.id.btn_power_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateRepet();
						dialog.dismiss();
					}
				});
				Button btn_cancel = (Button)CustomView.findViewById(R.id.btn_power_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		// Pickers use 24-hour view, so hours 0 to 23 fit in the five bits that getPowerData packs
		// them into.
		tp_open.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mPower.setmHour_open((byte)hourOfDay);
				mPower.setmMinute_open((byte)minute);
			}
		});
		tp_close.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mPower.setmHour_close((byte)hourOfDay);
				mPower.setmMinute_close((byte)minute);
			}
		});
	}
	
	/**
	 * Only inflates layoutId into CustomView; the returned builder carries no view of its own.
	 */
	protected AlertDialog.Builder myBuilder(int layoutId)
	{
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CustomView = inflater.inflate(layoutId, null);
		return builder;
	}
	
    /**
     * Back closes the screen; other keys keep their default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Holds the schedule fields as bytes and converts them to and from the eight-byte block used
     * by the read and send calls: an int at offset 0 whose bit 0 is the on/off flag, and the
     * packed timer word at offset 4.
     */
    public class TimePower
    {
    	private byte mCtrl;
    	private byte mRepet;
    	private byte mHour_open;
    	private byte mMinute_open;
    	private byte mHour_close;
    	private byte mMinute_close;
    	
    	// Timer word bits: 0-6 repeat days, 7-11 open hour, 12-17 open minute, 18-22 close hour, 23-28 close minute
    	public void parseTimePower(byte[] rbuf)
    	{
    		if((rbuf == null)||(rbuf.length<8))
    			return;
    		// Only bit 0 of the first int is kept; other bits are discarded.
    		this.mCtrl = (byte)(Convert.bytesToInt(rbuf, 0)&0x01);
    		int timer = Convert.bytesToInt(rbuf, 4);
    		// Each field is masked and then shifted down; for example a timer word of 0x07D9E403
    		// gives repeat 0x03, open 8:30 and close 22:15.
    		this.mRepet = (byte)(timer&0x7F);
    		this.mHour_open = (byte)((timer&0xF80)>>7);
    		this.mMinute_open = (byte)((timer&0x3F000)>>12);
    		this.mHour_close = (byte)((timer&0x7C0000)>>18);
    		this.mMinute_close = (byte)((timer&0x1F800000)>>23);
    	}
    	
    	public byte[] getPowerData()
    	{
    		// Bytes 1 to 3 stay zero, so the flag is the only value written at offset 0.
    		byte[] data = new byte[8];
    		data[0] = this.mCtrl;
    		// The byte fields are widened to int before shifting; for example repeat 0x03, open
    		// 8:30 and close 22:15 give 0x03 | 0x400 | 0x1E000 | 0x580000 | 0x7800000 =
    		// 0x07D9E403.
    		int timer = this.mRepet|(this.mHour_open<<7)|(this.mMinute_open<<12)|(this.mHour_close<<18)|(this.mMinute_close<<23);
    		// Stored low byte first, so 0x07D9E403 becomes 0x03, 0xE4, 0xD9, 0x07 in bytes 4 to 7.
    		data[4] = (byte)(timer>>0);
    		data[5] = (byte)(timer>>8);
    		data[6] = (byte)(timer>>16);
    		data[7] = (byte)(timer>>24);
    		return data;
    	}

		public byte getmCtrl() {
			return mCtrl;
		}
		public void setmCtrl(byte mCtrl) {
			this.mCtrl = mCtrl;
		}
		public byte getmRepet() {
			return mRepet;
		}
		public void setmRepet(byte mRepet) {
			this.mRepet = mRepet;
		}
		public byte getmHour_open() {
			return mHour_open;
		}
		public void setmHour_open(byte mHour_open) {
			this.mHour_open = mHour_open;
		}
		public byte getmMinute_open() {
			return mMinute_open;
		}
		public void setmMinute_open(byte mMinute_open) {
			this.mMinute_open = mMinute_open;
		}
		public byte getmHour_close() {
			return mHour_close;
		}
		public void setmHour_close(byte mHour_close) {
			this.mHour_close = mHour_close;
		}
		public byte getmMinute_close() {
			return mMinute_close;
		}
		public void setmMinute_close(byte mMinute_close) {
			this.mMinute_close = mMinute_close;
		}
    }
	 
    
}
