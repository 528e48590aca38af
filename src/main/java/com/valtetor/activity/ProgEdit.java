/*
 * Edits one LED display program and previews it: spinners, the bold toggle, the text field and
 * three style dialogs each write into the shared Program held in mProgram, and every change ends
 * in displayPreview, which redraws an enlarged copy of the program bitmap. The program is read
 * from an XML file in the JHLED/program folder of external storage, named by the "progFile"
 * preference. The file popup switches, adds and deletes files through ParseProgXml, and each of
 * these saves the current program first. onCreate must run initClass before initProg and initView,
 * since both read mProgram. Sending runs Packet.commProg on a worker thread and reports the result
 * code through the Handler as a Toast.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.gif.GifView;
import com.valtetor.prog.ParseProgXml;
import com.valtetor.prog.Program;
import com.valtetor.tools.CItem;
import com.valtetor.tools.PublicMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Suppresses the lint warning raised by the anonymous Handler subclass stored in the handler
 * field.
 */
@SuppressLint("HandlerLeak")
public class ProgEdit extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Each spinner is backed by CItem entries built in initView; onItemSelected writes the
	 * selected item's ID into mProgram.mProgImage.
	 */
	private Spinner sp_font_name;
	private Spinner sp_font_size;
	private Spinner sp_font_color;
	private Spinner sp_enter;
	private Spinner sp_speed;
	private Spinner sp_delay;
	/**
	 * Clickable rows that open the border, background and digital clock dialogs.
	 */
	private LinearLayout ll_border;
	private LinearLayout ll_bkgnd;
	private LinearLayout ll_dclk;
	private ImageView iv_bold;
	/**
	 * Shows the enlarged preview produced by displayPreview.
	 */
	private ImageView iv_bmp;
	private RelativeLayout rl_send, rl_back;
	/**
	 * Toggles the program file popup; its arrow image flips between down and up.
	 */
	private ImageView iv_expand;
	private TextView tv_title;
	private EditText edt_text;
	/**
	 * Layout most recently inflated by customBuilder; each dialog handler reads its child views
	 * straight after that call, because the next call replaces it.
	 */
	private View mCustomView;
	/**
	 * Rows of whichever style dialog was opened last; CAdapter and the dialog's item-click
	 * listener both index it by position, and each handle_ method rebuilds it.
	 */
	private List<CViewList> mCViewData;
	
	private Context mContext;
	private SharedPreferences mPreferences;
	/**
	 * Progress dialog shown while a send is running on the worker thread.
	 */
	private ProgressDialog m_Dialog;
	private Program mProgram;
	private Packet mPacket;
	private ParseProgXml mProgXml;
	/**
	 * File name without the ".xml" suffix; saveConfig writes to it and saveCfgAndPos stores it as
	 * "progFile".
	 */
	private String mCurrentFile;
	/**
	 * File rows from getViewListData, reloaded when the popup opens and after a delete;
	 * ProgFileAdapter and btnDel read it.
	 */
	private List<ParseProgXml.viewList> mFileViewData;
	/**
	 * Checked popup rows: key is the row position as a string, value is that row's file name;
	 * btnDel deletes the named files.
	 */
	private Map<String, String> mMapCheck;
	/**
	 * Created on the first expand; onTouchEvent and onKeyDown set it back to null after dismissing
	 * it.
	 */
	private PopupWindow mPop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);
        
        // Application context used for the spinner adapters, the asset typeface and the background
        // GifView.
        mContext = getApplicationContext();
        // The same "Config" preferences feed Packet, Program.loadConfig and the saved file name.
        mPreferences = this.getSharedPreferences("Config", Context.MODE_PRIVATE);
        
        // initTools must come first so toolsListen has views to attach to; the text watcher only
        // fires later, once initView sets text, by which point initClass has created mProgram.
        initTools();
		toolsListen();
        initClass();
        initProg();
        initView();
    }
    
  
    /**
     * Binds the view fields from activity_program; every other method assumes they are set.
     */
    private void initTools(){
    	sp_font_name = (Spinner)findViewById(R.id.sp_prog_fontname);
    	sp_font_size = (Spinner)findViewById(R.id.sp_prog_fontsize);
    	sp_font_color = (Spinner)findViewById(R.id.sp_prog_fontcolor);
    	sp_enter = (Spinner)findViewById(R.id.sp_prog_enter);
    	sp_speed = (Spinner)findViewById(R.id.sp_prog_speed);
    	sp_delay = (Spinner)findViewById(R.id.sp_prog_delay);
    	rl_send = (RelativeLayout)findViewById(R.id.rl_prog_send);
    	rl_back = (RelativeLayout)findViewById(R.id.rl_prog_back);
    	ll_border = (LinearLayout)findViewById(R.id.ll_prog_border);
    	ll_bkgnd = (LinearLayout)findViewById(R.id.ll_prog_bkgnd);
    	ll_dclk = (LinearLayout)findViewById(R.id.ll_prog_dclk);    
    	iv_bmp = (ImageView)findViewById(R.id.iv_prog_bitmap);			//load image to the image view
    	iv_bold = (ImageView)findViewById(R.id.iv_prog_bold);    
    	iv_expand = (ImageView)findViewById(R.id.iv_prog_expand);
    	
    	tv_title = (TextView)findViewById(R.id.tv_title);
    	
    	edt_text = (EditText)findViewById(R.id.et_prog_content);
    }
    
	/**
	 * All spinners report to onItemSelected and all clickable views to onClick, which tell them
	 * apart by view ID.
	 */
	private void toolsListen() {
    	/**********Spinner Listener**********/
		sp_font_name.setOnItemSelectedListener(this);
    	sp_font_size.setOnItemSelectedListener(this);
    	sp_font_color.setOnItemSelectedListener(this);
    	sp_enter.setOnItemSelectedListener(this);
    	sp_speed.setOnItemSelectedListener(this);
    	sp_delay.setOnItemSelectedListener(this);
    	
    	/**********Onlick Listener**********/
    	ll_border.setOnClickListener(this);
    	ll_bkgnd.setOnClickListener(this);
    	ll_dclk.setOnClickListener(this);
    	iv_bold.setOnClickListener(this);
    	rl_send.setOnClickListener(this);
    	rl_back.setOnClickListener(this);	
    	iv_expand.setOnClickListener(this);
    	
    	/**********TextChanged listener**********/
    	edt_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Copies the whole field into the program image on every edit, including the
				// setText done by initView, then redraws.
				String text = edt_text.getText().toString();
				mProgram.mProgImage.setmText(text);
				displayPreview();
			}
		});
	}

	/**
	 * Builds the communication, program and XML helpers, then loads the file named in preferences
	 * into mProgram.
	 */
	private void initClass() {
        mPacket = new Packet(mPreferences);
        mProgram = new Program();
        mProgram.loadConfig(mPreferences);
        mProgXml = new ParseProgXml();
        mCurrentFile = mPreferences.getString("progFile", getString(R.string.list_default_file));
        
        // Fresh ProgFile; it is written out only if the stored file is missing, and is then
        // replaced by the parsed result.
        ParseProgXml.ProgFile pFile = mProgXml.new ProgFile();
        File sd = Environment.getExternalStorageDirectory();
        String directory = sd.getPath() + "/JHLED/program";
        File file = new File(directory + "/" + mCurrentFile + ".xml");
        // A missing file makes the default name current and writes an empty program under it, so
        // parseProgFile has a file to read.
        if (!file.exists()) {
        	mCurrentFile = getString(R.string.list_default_file);
        	mProgXml.writeProgXml(mCurrentFile, pFile);
        }
        pFile = mProgXml.parseProgFile(mCurrentFile);
        mProgram.setProgFile(pFile);
	}
	
	/**
	 * Turns the names stored in the program into usable objects: the font typeface, the border
	 * bitmap, the background GIF and the clock images.
	 */
	private void initProg() {
		Typeface font_name = getTypeface(mProgram.mProgImage.getmFontName());
		mProgram.mProgImage.setPaintFontName(font_name);
		String borderName = mProgram.getProgBorder();
		// An empty border name means no border, so nothing is loaded.
		if (borderName.length() > 0) {
	    	Bitmap mBitmap = getRes(borderName);
			mProgram.setProgBorder(mBitmap, borderName);
		}
	    String bkgndName = mProgram.getProgBkgnd();
	    if (bkgndName.length() > 0) {
	    	GifView mGifView = new GifView(this);
	    	ApplicationInfo appInfo = getApplicationInfo();  
			int resID = getResources().getIdentifier(bkgndName,"drawable", appInfo.packageName);
			// getIdentifier returns 0 when no drawable has the name, so an unknown background name
			// leaves the background unset.
			if (resID > 0) {
				mGifView.setGifImage(resID);
				mProgram.setProgBkgnd(mGifView, bkgndName);
			}
	    }
	    // digit, separator, weekday and colon images for the digital clock
	    int layout = mProgram.getProgDClockLayout();
	    String format = mProgram.getProgDClockFormat();
	    // Vector order is positional: indices 0 to 9 hold number00 to number09, 10 unit_gang, 11
	    // to 17 week00 to week06, and 18 unit_mao, 19 images in all.
	    Vector<Bitmap> mBitmaps = new Vector<Bitmap>();
	    int i = 0, j = 0;
	    for (i = 0; i < 10; i++) {
			Bitmap bmp = getRes("number0" + Integer.toString(i));
			mBitmaps.add(j++, bmp);
	    }
    	Bitmap bmp = getRes("unit_gang");
		mBitmaps.add(j++, bmp);
		for (i = 0; i < 7; i++) {
			bmp = getRes("week0" + Integer.toString(i));
			mBitmaps.add(j++, bmp);
		}
		bmp = getRes("unit_mao");
		mBitmaps.add(j++, bmp);
		mProgram.setProgDClock(mBitmaps, layout, format);
	}
	
	/**
	 * Fills every spinner and selects the program's current values, sets the bold image and the
	 * text, then redraws; it runs again whenever another file becomes current.
	 */
	private void initView() {
		int i;
		tv_title.setText(mCurrentFile);
		iv_expand.setBackgroundResource(R.drawable.progrom_filelist_down);
        /**********Font name list**********/
		List<CItem> lst_fontname = new ArrayList<CItem>();
		lst_fontname.add(new CItem("default","default"));
		lst_fontname.add(new CItem("default_bold", "default_bold"));
		lst_fontname.add(new CItem("monospace", "monospace"));
		lst_fontname.add(new CItem("sans_serif", "sans_serif"));
		lst_fontname.add(new CItem("serif", "serif"));
		File sd = Environment.getExternalStorageDirectory();
	    String path = sd.getPath() + "/JHLED/fonts";
	    // listFiles returns null when the fonts folder is missing, leaving only the five built-in
	    // entries.
	    File[] files = new File(path).listFiles();
	    if (files != null) {
	        for (i = 0; i < files.length; i++) {
	        	String filename = files[i].getName();
	        	// Only files listed in define_font_file are offered, under their define_font_name
	        	// name.
	        	String fontname = getFontName(filename);
	        	if (fontname != null)
	        		lst_fontname.add(new CItem(fontname,fontname));
	        }
	    } 
        ArrayAdapter<CItem> ad_font = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_fontname);
        ad_font.setDropDownViewResource(R.layout.drop_down_item);
        sp_font_name.setAdapter(ad_font);
        setSpinnerItemSelectedByValue(sp_font_name, mProgram.mProgImage.getmFontName());
		/**********Font size list**********/
		List<CItem> lst_font_size = new ArrayList<CItem>();
		// Sizes 8 to 64 in steps of 2, giving 29 entries; a stored odd size such as 13 matches
		// none and leaves the selection unchanged.
		for(i = 8; i <= 64; i = i + 2){
    		lst_font_size.add(new CItem(String.valueOf(i),String.valueOf(i)));
		}
        ArrayAdapter<CItem> ad_size = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_font_size);
        ad_size.setDropDownViewResource(R.layout.drop_down_item);
		sp_font_size.setAdapter(ad_size);
        setSpinnerItemSelectedByValue(sp_font_size, String.valueOf(mProgram.mProgImage.getmFontSize()));
		/**********Font color list**********/
		List<CItem> lst_font_color = new ArrayList<CItem>();
		// Names and IDs pair up by index, so program_color_id needs at least as many entries as
		// program_color.
		String[] arr_color = getResources().getStringArray(R.array.program_color);
		String[] arr_color_id = getResources().getStringArray(R.array.program_color_id);
		for (i = 0; i < arr_color.length; i++) {
			lst_font_color.add(new CItem(arr_color_id[i], arr_color[i]));
		}
        ArrayAdapter<CItem> ad_color = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_font_color);
        ad_color.setDropDownViewResource(R.layout.drop_down_item);
        sp_font_color.setAdapter(ad_color);
        // The stored colour is an int, so it is turned back into its display name before matching.
        setSpinnerItemSelectedByValue(sp_font_color, getColorValue(mProgram.mProgImage.getmFontColor()));
        /**********Enter list**********/
		List<CItem> lst_entry = new ArrayList<CItem>();
		String[] arr_entry = getResources().getStringArray(R.array.program_enter);
		for (i = 0; i < arr_entry.length; i++) {
			// The ID is the list index, which onItemSelected stores as the entry effect.
			lst_entry.add(new CItem(String.valueOf(i), arr_entry[i]));
		}
        ArrayAdapter<CItem> ad_entry = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_entry);
        ad_entry.setDropDownViewResource(R.layout.drop_down_item);
        sp_enter.setAdapter(ad_entry);
        // The stored effect is used as an index into program_enter, so it must be within that
        // array.
        setSpinnerItemSelectedByValue(sp_enter, arr_entry[mProgram.mProgImage.getmEntryEffect()]);
        /**********Speed list**********/
        List<CItem> lst_speed = new ArrayList<CItem>();
		for(i = 1; i <= 15; i++){
    		lst_speed.add(new CItem(String.valueOf(i),String.valueOf(i)));
		}
        ArrayAdapter<CItem> ad_speed = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_speed);
        ad_speed.setDropDownViewResource(R.layout.drop_down_item);
        sp_speed.setAdapter(ad_speed);
        setSpinnerItemSelectedByValue(sp_speed, String.valueOf(mProgram.mProgImage.getmEntryInterval()));
        /**********Delay list**********/
        List<CItem> lst_delay = new ArrayList<CItem>();
		// The ID is milliseconds and the text is tenths of a second: entry 25 shows "25" and
		// stores 2500, up to 6000.
		for(i = 0; i <= 60; i++){
    		lst_delay.add(new CItem(String.valueOf(i * 100),String.valueOf(i)));
		}
        ArrayAdapter<CItem> ad_delay = new ArrayAdapter<CItem>(mContext, android.R.layout.simple_spinner_item, lst_delay);
        ad_delay.setDropDownViewResource(R.layout.drop_down_item);
        sp_delay.setAdapter(ad_delay);
        // Dividing by 100 produces the shown text, e.g. 2500 gives "25"; a stay of 2550 also gives
        // "25".
        setSpinnerItemSelectedByValue(sp_delay, String.valueOf(mProgram.mProgImage.getmEntryStay() / 100));
        /**********fon bold check**********/
        if (mProgram.mProgImage.ismFontBold()) {
			iv_bold.setBackgroundResource(R.drawable.font_bold2);
			mProgram.mProgImage.setmFontBold(true);
		} else {
			iv_bold.setBackgroundResource(R.drawable.font_bold1);
			mProgram.mProgImage.setmFontBold(false);
		}
        /**********Load Content**********/
        String text = mProgram.mProgImage.getmText();
	    // The text may be null for a new program; the preview is redrawn either way.
	    if (text != null) {
	    	edt_text.setText(text);
	    	edt_text.setSelection(text.length());
	    }
	    displayPreview();
	}
     
	/**
	 * Shows the border dialog: a "none" row ticked when no border is set, and a list built from
	 * border_stytle labels and border_name drawable names paired by index.
	 */
	private void handle_border() {
		AlertDialog.Builder borderBuilder = customBuilder(R.layout.dialog_border);
		final AlertDialog borderDialog = borderBuilder.show();
		// The builder is shown empty and its content replaced by the layout customBuilder
		// inflated.
		borderDialog.setContentView(mCustomView);
		/****************none border******************/
		RelativeLayout b1 = (RelativeLayout)mCustomView.findViewById(R.id.rl_border1);
		ImageView iv1 = (ImageView)mCustomView.findViewById(R.id.iv_border1);
		String name = mProgram.getProgBorder();
		if (name.length() == 0){
			iv1.setBackgroundResource(R.drawable.checked);
		} else {
			iv1.setBackgroundResource(R.drawable.unchecked);
		}
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name with no bitmap clears the border.
				mProgram.setProgBorder(null, "");
				borderDialog.dismiss();
				displayPreview();
			}
		});
		
		// The adapter reads mCViewData only through getCount and getView, so it sees the list
		// built below.
		CAdapter adapter = new CAdapter(mCustomView.getContext(), CAdapter.LIST_BORDER);
		mCViewData = new ArrayList<CViewList>();
		String[] arr_stytle = getResources().getStringArray(R.array.border_stytle);
		String[] arr_name = getResources().getStringArray(R.array.border_name);
		for (int i = 0; i < arr_name.length; i++) {
			CViewList list = new CViewList();
			list.setmStytle(arr_stytle[i]);
			list.setmName(arr_name[i]);
			mCViewData.add(i, list);
		}

		ListView lv = (ListView)mCustomView.findViewById(R.id.lv_border_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's name is both the drawable to load and the name kept in the program.
				String border_name = mCViewData.get(position).getmName();
				Bitmap mBitmap = getRes(border_name);
				mProgram.setProgBorder(mBitmap, border_name);
				borderDialog.dismiss();
				displayPreview();
			}
		});
	}

	/**
	 * Same pattern as handle_border for the background, except that the choice is loaded as an
	 * animated GIF and the redraw goes through disBkgnd.
	 */
	private void handle_bkgnd() {
		AlertDialog.Builder bkgndBuilder = customBuilder(R.layout.dialog_bkgnd);
		final AlertDialog bkgndDialog = bkgndBuilder.show();
		bkgndDialog.setContentView(mCustomView);
		/****************none background******************/
		RelativeLayout b1 = (RelativeLayout)mCustomView.findViewById(R.id.rl_bkgnd1);
		ImageView iv1 = (ImageView)mCustomView.findViewById(R.id.iv_bkgnd1);
		String name = mProgram.getProgBkgnd();
		if (name.length() == 0){
			iv1.setBackgroundResource(R.drawable.checked);
		} else {
			iv1.setBackgroundResource(R.drawable.unchecked);
		}
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgram.setProgBkgnd(null, "");
				bkgndDialog.dismiss();
				displayPreview();
			}
		});
	
		CAdapter adapter = new CAdapter(mCustomView.getContext(), CAdapter.LIST_BKGND);
		mCViewData = new ArrayList<CViewList>();
		String[] arr_stytle = getResources().getStringArray(R.array.bkgnd_stytle);
		String[] arr_name = getResources().getStringArray(R.array.bkgnd_name);
		for (int i = 0; i < arr_name.length; i++) {
			CViewList list = new CViewList();
			list.setmStytle(arr_stytle[i]);
			list.setmName(arr_name[i]);
			mCViewData.add(i, list);
		}

		ListView lv = (ListView)mCustomView.findViewById(R.id.lv_bkgnd_list);
		lv.setAdapter(adapter);
		// One GifView is created per dialog opening and given whichever background is chosen.
		final GifView gifView = new GifView(mContext);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String bkgnd_name = mCViewData.get(position).getmName();
				ApplicationInfo appInfo = getApplicationInfo();  
				// The background name is resolved to a drawable ID in this package before being
				// handed to the GifView.
				int resID = getResources().getIdentifier(bkgnd_name,"drawable", appInfo.packageName);  
				gifView.setGifImage(resID);
				mProgram.setProgBkgnd(gifView, bkgnd_name);
				bkgndDialog.dismiss();
				disBkgnd();
			}
		});
	}
	
	/**
	 * Blocks the calling thread, the UI thread when called from the list click, for one second
	 * before redrawing; an interrupt skips the redraw.
	 */
	private void disBkgnd() {
		try {
			Thread.currentThread().sleep(1000);
			displayPreview();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the digital clock dialog; a clock counts as off when its format string is empty.
	 */
	private void handle_dclk() {
		AlertDialog.Builder dclkBuilder = customBuilder(R.layout.dialog_dclk);
		final AlertDialog dclkDialog = dclkBuilder.show();
		dclkDialog.setContentView(mCustomView);
		/****************none date clk******************/
		RelativeLayout clk1 = (RelativeLayout)mCustomView.findViewById(R.id.rl_dclk1);
		ImageView iv1 = (ImageView)mCustomView.findViewById(R.id.iv_dclk1);
		String name = mProgram.getProgDClockFormat();
		if (name.length() == 0){
			iv1.setBackgroundResource(R.drawable.checked);
		} else {
			iv1.setBackgroundResource(R.drawable.unchecked);
		}
		clk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Layout 0 with an empty format turns the clock off.
				mProgram.setProgDClock(0, "");
				dclkDialog.dismiss();
				displayPreview();
			}
		});
		
		CAdapter adapter = new CAdapter(mCustomView.getContext(), CAdapter.LIST_DCLK);
		mCViewData = new ArrayList<CViewList>();
		String[] arr_stytle = getResources().getStringArray(R.array.dclk_stytle);
		final String[] arr_name = getResources().getStringArray(R.array.dclk_name);
		for (int i = 0; i < arr_name.length; i++) {
			CViewList list = new CViewList();
			list.setmStytle(arr_stytle[i]);
			list.setmName(arr_name[i]);
			mCViewData.add(i, list);
		}

		ListView lv = (ListView)mCustomView.findViewById(R.id.lv_dclk_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String dclk_name = mCViewData.get(position).getmName();
				// The first four dclk_name rows pick layout 1 or 2 with either the three-line
				// date, weekday and time format or time only; e.g. the second row gives layout 2
				// with the full format. Any other row turns the clock off. CAdapter reverses this
				// mapping to tick the current row.
				if (dclk_name.equals(arr_name[0])) {
					mProgram.setProgDClock(1, "yyyy-MM-dd\ndddd\nHH-mm-ss");
				} else if (dclk_name.equals(arr_name[1])) {
					mProgram.setProgDClock(2, "yyyy-MM-dd\ndddd\nHH-mm-ss");
				} else if (dclk_name.equals(arr_name[2])) {
					mProgram.setProgDClock(1, "HH-mm-ss");
				} else if (dclk_name.equals(arr_name[3])) {
					mProgram.setProgDClock(2, "HH-mm-ss");
				} else {
					mProgram.setProgDClock(0, "");
				}
				dclkDialog.dismiss();
				displayPreview();
			}
		});
	}
	
	/**
	 * Opens or closes the file popup; opening reloads the file list, clears all checks and wires
	 * row clicks and the add and delete buttons.
	 */
	private void handle_expand(View v) {
		View layout = View.inflate(getApplicationContext(), R.layout.program_popup, null);
		if (mPop == null) {
			mPop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		}
		if (mPop.isShowing()) {
			iv_expand.setBackgroundResource(R.drawable.progrom_filelist_down);
			mPop.dismiss();
		} else {
			mPop.setFocusable(true);
			iv_expand.setBackgroundResource(R.drawable.progrom_filelist_up);
			mFileViewData = mProgXml.getViewListData();
			// A new map on every opening, so rows checked earlier are forgotten.
			mMapCheck = new HashMap<String, String>();
			ProgFileAdapter adapter = new ProgFileAdapter(layout.getContext());
			ListView lv = (ListView)layout.findViewById(R.id.lv_progfile_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The open program is saved to its own file before the switch, so edits are
					// not lost.
					saveConfig();
					mCurrentFile = mFileViewData.get(position).getmFileName();
					tv_title.setText(mCurrentFile);
					ParseProgXml.ProgFile pFile = mProgXml.new ProgFile();
					File sd = Environment.getExternalStorageDirectory();
					String directory = sd.getPath() + "/JHLED/program";
					File file = new File(directory + "/" + mCurrentFile + ".xml");
					// As in initClass, a missing file falls back to the default name, written
					// empty first.
					if (!file.exists()) {
			        	mCurrentFile = getString(R.string.list_default_file);
			        	mProgXml.writeProgXml(mCurrentFile, pFile);
			        }
					pFile = mProgXml.parseProgFile(mCurrentFile);
					// Resets the names first; initProg then resolves the new file's background and
					// clock, which setProgFile restores by name only.
					mProgram.updateToInit();
					mProgram.setProgFile(pFile);
					initProg();
					
					// Reloads the border bitmap from the name the new file stores.
					String border_name = mProgram.getProgBorder();
					if (border_name == ""){
						mProgram.setProgBorder(null, border_name);
					} else {
						Bitmap bmp = getRes(border_name);
						mProgram.setProgBorder(bmp, border_name);
					}
					
					// Refreshes the spinners, text and preview to show the newly loaded file.
					initView();
					mPop.dismiss();
				}});
			
			Button btn_add = (Button) layout.findViewById(R.id.btn_list_add);
			Button btn_del = (Button) layout.findViewById(R.id.btn_list_del);
			btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAdd(layout);
					mPop.dismiss();
				}
			});
			btn_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnDel();
					mPop.dismiss();
				}
			});
			mPop.showAsDropDown(v);
		}
	}
	
	/**
	 * Asks for a new file name; on success an empty program is written under it and becomes the
	 * current one.
	 */
	private void btnAdd(View view) {
		AlertDialog.Builder builder = customBuilder(R.layout.dialog_progfile_add);
		final AlertDialog dialog = builder.show();
		dialog.setContentView(mCustomView);
		dialog.setCanceledOnTouchOutside(false);
		// Clearing these flags lets the dialog's EditText take focus and soft keyboard input; the
		// next line shows the keyboard at once.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		EditText et_name = (EditText) mCustomView.findViewById(R.id.et_list_name);
		Button btn_ok = (Button) mCustomView.findViewById(R.id.btn_listadd_ok);
		Button btn_cancel = (Button) mCustomView.findViewById(R.id.btn_listadd_cancel);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the current program before validating, so it is saved even when the name
				// is rejected.
				saveConfig();
				// A name that is blank after trimming, or that an existing file has, is rejected
				// with a hint and the dialog stays open.
				String name = et_name.getText().toString().trim();
				if (name.length() == 0 || mProgXml.isFileExists(name)) {
					Toast.makeText(getApplicationContext(), getString(R.string.list_hint), Toast.LENGTH_SHORT).show();
				} else {
					// The new file holds a fresh ProgFile, which is also loaded into the reset
					// program.
					ParseProgXml.ProgFile pFile = mProgXml.new ProgFile();
					mProgXml.writeProgXml(name, pFile);
					mProgram.updateToInit();
					mProgram.setProgFile(pFile);
					mCurrentFile = name;
					initView();
					dialog.dismiss();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	} 
	
	/**
	 * Deletes the files of all checked popup rows, then makes the first remaining file current, or
	 * recreates the default file when none remain. With nothing checked it only shows a hint.
	 */
	private void btnDel() {
		if (mMapCheck.size() > 0) {
			File sd = Environment.getExternalStorageDirectory();
	        String path = sd.getPath() + "/JHLED/program" + "/";
	        List<String> list_name = new ArrayList<String>();
	        // Only the file names are needed; the position keys are dropped.
	        for (Map.Entry<String, String> entity : mMapCheck.entrySet()) {
	        	String value = entity.getValue();
	        	list_name.add(value);
	        }
	        for (int i = 0; i < list_name.size(); i++) {
	        	String name = list_name.get(i);
	        	if (name != null) {
		        	// Each name is matched against the listed files, and only a listed, existing
		        	// file is deleted.
		        	for (int j = 0; j < mFileViewData.size(); j++) {
		        		String fileName = mFileViewData.get(j).getmFileName();
		        		if (name.equals(fileName)) {
		        			File file = new File(path + fileName +".xml");
		    				if (file.exists()) {
		    					file.delete();
		    				}
		        			break;
		        		}
		        	}
	        	}
	        }
	        // The list is read again after deletion so the next current file is one that still
	        // exists.
	        mFileViewData = mProgXml.getViewListData();
	        if (mFileViewData.size() > 0) {
	        	mCurrentFile = mFileViewData.get(0).getmFileName();
	        	ParseProgXml.ProgFile pFile = mProgXml.parseProgFile(mCurrentFile);
				mProgram.updateToInit();
				mProgram.setProgFile(pFile);
				initProg();
				initView();
	        } else {
	        	mCurrentFile = getString(R.string.list_default_file);
	        	ParseProgXml.ProgFile pFile = mProgXml.new ProgFile();
	        	mProgXml.writeProgXml(mCurrentFile, pFile);
	        	pFile = mProgXml.parseProgFile(mCurrentFile);
	        	mProgram.updateToInit();
				mProgram.setProgFile(pFile);
	        	initView();
	        }
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.list_msg), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Inflates the layout into mCustomView and returns an empty builder; callers show the dialog,
	 * then set mCustomView as its content and look up child views in it.
	 */
	protected AlertDialog.Builder customBuilder(int layoutId) {
		LayoutInflater inflater = getLayoutInflater();  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mCustomView = inflater.inflate(layoutId, null);
		return builder;
	  }

	/**
	 * Draws each program pixel as a 2 by 2 block on a 3-pixel grid over black, leaving 1-pixel
	 * gaps. A 64 by 32 bitmap gives 193 by 97, and pixel column 2, row 1 fills from (7,4) to
	 * (9,6). A null program bitmap clears the preview.
	 */
	private void displayPreview() {
		Bitmap bmp = mProgram.getBitmap(), bmp2 = null;
		if (bmp != null){
			int	 w = bmp.getWidth(), h = bmp.getHeight(), i, j, c, x, y, src;
			
			w = w * 3 + 1;
			h = h * 3 + 1;
			bmp2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas	cv = new Canvas(bmp2);
			cv.drawColor(Color.BLACK);
			Paint pt = new Paint();
			
			w = bmp.getWidth();
			h = bmp.getHeight();
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			src = 0;	
			for (i = 0; i < h; i++){
				for (j = 0; j < w; j++){
					c = pixels[src + j];
					// Pixels whose RGB is zero, whatever their alpha, are drawn dark grey so they
					// stay visible against the black gaps.
					if ((c & 0xffffff) == 0)
						c = 0xff404040;
					pt.setColor(c);
					x = j * 3 + 1;
					y = i * 3 + 1;
					cv.drawRect(x, y, x + 2, y + 2, pt);
				}
				// getPixels used stride w, so each row starts w entries after the last.
				src += w;
			}
		}
		
		iv_bmp.setImageBitmap(bmp2);	
	}
	
	/**
	 * Selects the first item whose toString equals value; no match leaves the selection unchanged.
	 * Callers pass each CItem's second, displayed argument, and value must not be null, since
	 * equals is called on it.
	 */
	private void setSpinnerItemSelectedByValue(Spinner spinner, String value) {
		SpinnerAdapter apsAdapter = spinner.getAdapter(); // get the adapter of the spinner
		int k = apsAdapter.getCount();
		for (int i = 0; i < k; i++) {
			if (value.equals(apsAdapter.getItem(i).toString())) {
				spinner.setSelection(i, true); // set item to selected
				break;
			}
		}
	}

	private String getColorValue(int color) {
		String[] arr_color = getResources().getStringArray(R.array.program_color);
		String[] arr_color_id = getResources().getStringArray(R.array.program_color_id);
		for (int i = 0; i < arr_color.length; i++) {
			// Formats the colour as "0x" plus uppercase hex, e.g. Color.RED becomes "0xFFFF0000",
			// to compare with program_color_id; no match returns the first name.
			if (String.format("0x%X", color).equals(arr_color_id[i])) {
				return arr_color[i];
			}
		}
		return arr_color[0];
	}
	
	/**
	 * Looks up a drawable by resource name in this package and decodes it into a bitmap.
	 */
	private Bitmap getRes(String name) {
		 ApplicationInfo appInfo = getApplicationInfo();  
		 int resID = getResources().getIdentifier(name,"drawable", appInfo.packageName);  
		 return BitmapFactory.decodeResource(getResources(), resID);
	}
	
	/**
	 * Maps a stored font name to a typeface: empty gives null, the five built-in names give a
	 * bundled asset font or a system typeface, and other names are looked up in define_font_name
	 * and loaded from the JHLED/fonts folder. An unlisted name or a failed load keeps
	 * Typeface.DEFAULT.
	 */
	private Typeface getTypeface(String fontName) {
		Typeface typeface = null;
		if (fontName.length() == 0) {
			typeface = null;
		} else {
			typeface = Typeface.DEFAULT;
			if (fontName.equals("default")) {
				typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/simsun.ttf");
			} else if (fontName.equals("default_bold")) {
				typeface = Typeface.DEFAULT_BOLD;
			} else if (fontName.equals("monospace")) {
				typeface = Typeface.MONOSPACE;
			} else if (fontName.equals("sans_serif")) {
				typeface = Typeface.SANS_SERIF;
			} else if (fontName.equals("serif")) {
				typeface = Typeface.SERIF;
			} else {
				String file = null;
				String[] arr_file = getResources().getStringArray(R.array.define_font_file);
				String[] arr_name = getResources().getStringArray(R.array.define_font_name);
				for (int i = 0; i < arr_file.length; i++) {
					if (fontName.equals(arr_name[i])) {
						file = arr_file[i];
						break;
					}
				}
				if (file != null) {
					try {
						File sd = Environment.getExternalStorageDirectory();
						String path = sd.getPath() + "/JHLED/fonts/";
						typeface = Typeface.createFromFile(path + file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return typeface;
	}
	
	/**
	 * Reverse of the lookup in getTypeface: a font file name gives its display name. It returns
	 * null for an empty name, for arrays of different lengths, or for an unlisted file.
	 */
	private String getFontName(String name) {
		if (name.length() == 0)
			return null;
		String[] arr_name = getResources().getStringArray(R.array.define_font_name);
		String[] arr_file = getResources().getStringArray(R.array.define_font_file);
		if (arr_name.length != arr_file.length)
			return null;
		for (int i = 0; i < arr_file.length; i++) {
			if (name.equals(arr_file[i])) {
				return arr_name[i];
			}
		}
		return null;
	}
	
	/**
	 * Turns a selected colour ID into a Color: the first four program_color_id entries give red,
	 * green, yellow and white, and an empty or unmatched ID gives red.
	 */
	private int getColor(String fontColor) {
		if (fontColor.length() == 0) {
			return Color.RED;
		} else {
			String[] arr_color_id = getResources().getStringArray(R.array.program_color_id);
			if (fontColor.equals(arr_color_id[0])) {
				return Color.RED;
			} else if (fontColor.equals(arr_color_id[1])) {
				return Color.GREEN;
			} else if (fontColor.equals(arr_color_id[2])) {
				return Color.YELLOW;
			} else if (fontColor.equals(arr_color_id[3])) {			
				return Color.WHITE;
			}
		}
		return Color.RED;
	}

	/**
	 * Saves the program and remembers the file name as "progFile", so the next initClass reopens
	 * it; commit writes synchronously.
	 */
	private void saveCfgAndPos() {
		saveConfig();
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("progFile", mCurrentFile);
		editor.commit();
	}
	
	/**
	 * Program.saveConfig gathers the current settings into a ProgFile that is written under
	 * mCurrentFile.
	 */
	private void saveConfig() {
		ParseProgXml.ProgFile pFile = mProgram.saveConfig();
		mProgXml.writeProgXml(mCurrentFile, pFile);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// view can be null when the selection changes before the row is laid out; it is then
		// not styled.
		TextView tv = (TextView) view;
		if (tv != null) {
			tv.setTextSize(16.0f);
			tv.setTextColor(Color.BLACK);
		}
		// Each selection stores the chosen item's ID in the program image, converting it to a
		// number where needed, and then redraws.
		parent.setVisibility(View.VISIBLE);
		String str;
		int val;
		switch (parent.getId()) {
		case R.id.sp_prog_fontname:
			str = ((CItem) sp_font_name.getSelectedItem()).GetID();
			mProgram.mProgImage.setmFontName(str);
			// The typeface is resolved right away so the preview uses the new font.
			mProgram.mProgImage.setPaintFontName(getTypeface(str));
			break;
		case R.id.sp_prog_fontsize:
			str = ((CItem) sp_font_size.getSelectedItem()).GetID();
			// Size, effect, speed and delay IDs are numeric strings built in initView, so the
			// parse does not fail on them.
			val = Integer.valueOf(str).intValue();
			mProgram.mProgImage.setmFontSize(val);
			break;
		case R.id.sp_prog_fontcolor:
			str = ((CItem) sp_font_color.getSelectedItem()).GetID();
			// The colour ID string is stored as its Color int.
			mProgram.mProgImage.setmFontColor(getColor(str));
			break;
		case R.id.sp_prog_enter:
			str = ((CItem) sp_enter.getSelectedItem()).GetID();
			val = Integer.valueOf(str).intValue();
			mProgram.mProgImage.setmEntryEffect((short)val);
			break;
		case R.id.sp_prog_speed:
			str = ((CItem) sp_speed.getSelectedItem()).GetID();
			val = Integer.valueOf(str).intValue();
			mProgram.mProgImage.setmEntryInterval(val);
			break;
		case R.id.sp_prog_delay:
			str = ((CItem) sp_delay.getSelectedItem()).GetID();
			val = Integer.valueOf(str).intValue();
			// The delay ID is already in milliseconds, e.g. "2500".
			mProgram.mProgImage.setmEntryStay(val);
			break;
		}
		displayPreview();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		 case R.id.rl_prog_send:
			 // The send runs on a worker thread; its result reaches the UI only through handler,
			 // and finally dismisses the progress dialog on success or failure.
			 m_Dialog = ProgressDialog.show(this, getString(R.string.msg_wait), getString(R.string.msg_sending), true);
			 Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Packet.CJhaResult res = mPacket.commProg(mProgram.getData());
							Message msg = new Message();
							// arg1 1 marks a send result and arg2 carries the result code from
							// commProg.
							msg.arg1 = 1;
							msg.arg2 = res.mRes;
							handler.sendMessage(msg);
						} catch (Exception e) {
							m_Dialog.dismiss();
							e.printStackTrace();
							// An exception posts arg1 1 with arg2 -1, so it is shown as a send
							// failure.
							handler.sendMessage(handler.obtainMessage(0, 1, -1));
						}finally {
							m_Dialog.dismiss();
						}
					}
				};
			 thread.start();
			 break;
		case R.id.rl_prog_back:
			// Same as pressing Back with no popup open: save, remember the file, finish.
			saveCfgAndPos();
			finish();
			break;
		case R.id.iv_prog_expand:
			// The popup is opened anchored to the expand button.
			v.clearFocus();
			handle_expand(v);
			break;
		case R.id.iv_prog_bold:
			// Flips both the flag and its image, then redraws.
			if (mProgram.mProgImage.ismFontBold()) {
				iv_bold.setBackgroundResource(R.drawable.font_bold1);
				mProgram.mProgImage.setmFontBold(false);
			} else {
				iv_bold.setBackgroundResource(R.drawable.font_bold2);
				mProgram.mProgImage.setmFontBold(true);
			}
			displayPreview();
			break;
		case R.id.ll_prog_border:
			handle_border();
			break;
		case R.id.ll_prog_bkgnd:
			handle_bkgnd();
			break;
		case R.id.ll_prog_dclk:
			handle_dclk();
			break;
		}
	}

	/**
	 * One adapter serves all three style dialogs; mWhat picks how each row's icon and tick are
	 * derived. Rows come from mCViewData, so getItem and getItemId are unused placeholders and the
	 * click listeners index mCViewData directly.
	 */
	public class CAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		/**
		 * Scratch holder reused across getView calls; it only holds the current row's views.
		 */
		private CViewHolder mHolder = null;
		public static final int LIST_BORDER = 1;
		public static final int LIST_BKGND = 2;
		public static final int LIST_DCLK = 3;
		private int mWhat;
		
		public CAdapter(Context context, int what) {
			this.mInflater = LayoutInflater.from(context);
			mWhat = what;
		}

		public int getCount() {
			return mCViewData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row's holder from its tag; otherwise inflates dialog_list_item and
		 * stores a new holder on it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				mHolder = new CViewHolder();
				convertView = mInflater.inflate(R.layout.dialog_list_item, null);
				mHolder.tv_stytle = (TextView) convertView.findViewById(R.id.tv_stytle);
				mHolder.iv_res = (ImageView) convertView.findViewById(R.id.iv_res);
				mHolder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(mHolder);
			} else {
				mHolder = (CViewHolder)convertView.getTag();
			}            
			
			mHolder.tv_stytle.setText(mCViewData.get(position).getmStytle());
			String name = mCViewData.get(position).getmName();
			switch (mWhat) {
			case LIST_BKGND:
				// The background icon is the drawable "bj" plus index + 2, so the third background
				// name (index 2) shows "bj4".
				String[] arr_name = convertView.getResources().getStringArray(R.array.bkgnd_name);
				for (int i = 0; i < arr_name.length; i++) {
					if (name.equals(arr_name[i])) {
						 mHolder.iv_res.setImageBitmap(getRes("bj" + String.valueOf(i + 2)));
					}
				}
				// The tick marks the row whose name is the program's current background.
				String bkgnd = mProgram.getProgBkgnd();
				if (bkgnd.equals(name)) {
					mHolder.iv_select.setBackgroundResource(R.drawable.checked);
				} else {
					mHolder.iv_select.setBackgroundResource(R.drawable.unchecked);
				}
				break;
			case LIST_BORDER:
				mHolder.iv_res.setImageBitmap(getRes(name));
				String border = mProgram.getProgBorder();
				if (border.equals(name)) {
					mHolder.iv_select.setBackgroundResource(R.drawable.checked);
				} else {
					mHolder.iv_select.setBackgroundResource(R.drawable.unchecked);
				}
				break;
			case LIST_DCLK:
				mHolder.iv_res.setImageBitmap(getRes(name));
				// Works out which row matches the current layout and format: layout 1 full gives
				// row 0, layout 2 full row 1, layout 1 time only row 2, layout 2 time only row 3,
				// and anything else ticks none.
				int layout = mProgram.getProgDClockLayout();
				String format = mProgram.getProgDClockFormat();
				String dclk_name = "";
				if (layout == 1) {
					if (format.equals("yyyy-MM-dd\ndddd\nHH-mm-ss")) {
						dclk_name = mCViewData.get(0).getmName();
					} else if (format.equals("HH-mm-ss")) {
						dclk_name = mCViewData.get(2).getmName();
					}
				} else if (layout == 2) {
					if (format.equals("yyyy-MM-dd\ndddd\nHH-mm-ss")) {
						dclk_name = mCViewData.get(1).getmName();
					} else if (format.equals("HH-mm-ss")) {
						dclk_name = mCViewData.get(3).getmName();
					}
				}
				
				if (dclk_name.equals(name)) {
					mHolder.iv_select.setBackgroundResource(R.drawable.checked);
				} else {
					mHolder.iv_select.setBackgroundResource(R.drawable.unchecked);
				}
				break;
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches one dialog row's label, preview image and tick image.
	 */
	private final class CViewHolder {
		public TextView tv_stytle;  
		public ImageView iv_res;  
		public ImageView iv_select;  
	}  
	
	/**
	 * One style dialog row: the label shown to the user and the resource name stored in the
	 * program.
	 */
	public class CViewList {
		private String mStytle;
		private String mName;
		
		public CViewList() {
			
		}

		public String getmStytle() {
			return mStytle;
		}
		public void setmStytle(String mStytle) {
			this.mStytle = mStytle;
		}
		public String getmName() {
			return mName;
		}
		public void setmName(String mName) {
			this.mName = mName;
		}
	}
	
	/**
	 * Lists the program files in the popup with their image text and a checkbox used to choose
	 * files for deletion.
	 */
	public class ProgFileAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		ProgFileViewHolder holder = null;
		
		public ProgFileAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mFileViewData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ProgFileViewHolder();
				convertView = mInflater.inflate(R.layout.program_progfile_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.iv_list_name);
				holder.text = (TextView)convertView.findViewById(R.id.iv_list_text);
				holder.check = (CheckBox)convertView.findViewById(R.id.cb_list_choose);
				convertView.setTag(holder);
			} else {
				holder = (ProgFileViewHolder)convertView.getTag();
			}              
			
			holder.name.setText(mFileViewData.get(position).getmFileName());
			holder.text.setText(mFileViewData.get(position).getmImageText());
			// The checkbox carries its row position, which becomes its key in mMapCheck.
			holder.check.setTag(position);
			// A recycled row starts out unchecked.
			if (holder.check.isChecked()) {
				holder.check.setChecked(false);
			}
			
			// Checking stores the row's position and file name in mMapCheck, and unchecking
			// removes the entry; btnDel deletes what remains.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String id = buttonView.getTag().toString();
                    if (isChecked) {
                        mMapCheck.put(id,  mFileViewData.get(position).getmFileName());
                    } else {
                        mMapCheck.remove(id);
                    }
				}});
			return convertView;
		}
	}
	
	public final class ProgFileViewHolder {
		public TextView name;
		public TextView text;
		public CheckBox check;
	}  
	
	/**
	 * A touch that reaches the activity closes the popup and drops it, so the next expand creates
	 * a new one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPop != null && mPop.isShowing()) {
			iv_expand.setBackgroundResource(R.drawable.progrom_filelist_down);
			mPop.dismiss();
			mPop = null;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Back closes the popup if open, otherwise saves the program and the current file name and
	 * finishes. Other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPop != null && mPop.isShowing()) {
			    mPop.dismiss();
			    mPop = null;
			} else {
				saveCfgAndPos();
				finish();
			}
			// Back is consumed in both branches.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Created with no Looper, so messages run on the thread that built the activity. A code equal
	 * to Packet.mErrorTcpOpen opens the device search dialog with this handler and the packet.
	 * Otherwise arg1 0 is shown as a search result and 1 as a send result: 0 means success, and
	 * any other code is appended to the failure text. Both messages posted in this class use arg1
	 * 1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msg_str = null;
			int errorcode = msg.arg2;
			if (errorcode == Packet.mErrorTcpOpen) {
				PublicMethod.searchAlertDialog(ProgEdit.this, handler, mPacket);
			} else {
				switch (msg.arg1) {
				case 0:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_search_success);
					} else {
						msg_str = getString(R.string.error_search_failed)
								+ Integer.toString(errorcode);
					}
					break;
				case 1:
					if (errorcode == 0) {
						msg_str = getString(R.string.error_prog_success);
					} else {
						msg_str = getString(R.string.error_prog_failed)
								+ Integer.toString(errorcode);
					}
					break;
				}
				if (msg_str != null) {
					Toast.makeText(getApplicationContext(), msg_str, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
