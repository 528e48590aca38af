/*
 * Holds shared constants with no behaviour: message codes, time patterns, default screen, program,
 * font and Wi-Fi settings, names for saved settings, storage paths, download locations and asset
 * paths. Several paths are built from others at class load, so editing a base string moves
 * everything derived from it.
 */
package com.valtetor.tools;

import android.graphics.Color;

public class GlobalDefine {
	// JHLED library name
	public static final String LIB_NAME = "JHLED";

	/**
	 * The six codes are consecutive and distinct, 0 through 5.
	 */
	public static final int msg0 = 0;
	public static final int msg1 = 1;
	public static final int msg2 = 2;
	public static final int msg3 = 3;
	public static final int msg4 = 4;
	public static final int msg5 = 5;

	// Time format
	public static final String DCLK_FORMAT_1 = "yyyy-MM-dd\ndddd\nHH-mm-ss";
	/**
	 * The first pattern spans three lines through \n; both separate hours, minutes and seconds
	 * with hyphens.
	 */
	public static final String DCLK_FORMAT_2 = "HH-mm-ss";

	// Default Value
	public static final int DEFALUT_SCREEN_WIDTH = 32;
	public static final int DEFALUT_SCREEN_HEIGHT = 16;
	public static final int DEFALUT_SCREEN_TYPE = 0;
	public static final int DEFALUT_SCREEN_LUM = 50;
	public static final int DEFALUT_SCREEN_SCK = 1;
	public static final int DEFALUT_SCREEN_ST = 1;
	public static final int DEFALUT_SCREEN_OE = 1;
	public static final int DEFALUT_SCREEN_DATA = 0;
	public static final int DEFALUT_RPOG_DELAY = 200;
	public static final int DEFALUT_RPOG_SPEED = 0;
	public static final int DEFALUT_RPOG_ENTRY = 2;
	public static final String DEFALUT_PROG_CONTENT = "";
	public static final boolean DEFALUT_PROG_BOLD = false;
	public static final String DEFALUT_FONT_NAME = "default";
	/**
	 * Color.RED is Android's packed ARGB int for opaque red, so this holds a colour value.
	 */
	public static final int DEFALUT_FONT_COLOR = Color.RED;
	public static final int DEFALUT_FONT_SIZE = 32;
	public static final String DEFALUT_WIFI_SSID = "";
	public static final String DEFALUT_WIFI_PWD = "";

	// Local restore
	public static final String LOCAL_FILE_CONFIG = "Config";
	/**
	 * A value saved under one key string is not found under a different one, so keep these
	 * unchanged once data exists.
	 */
	public static final String LOCAL_FILE_SCREEN = "screen_config.xml";
	public static final String LOCAL_WIDTH = "mWidth";
	public static final String LOCAL_HEIGHT = "mHeight";
	public static final String LOCAL_TYPE = "mType";
	public static final String LOCAL_LUM = "mBrightness";
	public static final String LOCAL_SCK = "mSCK";
	public static final String LOCAL_ST = "mST";
	public static final String LOCAL_OE = "mOE";
	public static final String LOCAL_DATA = "mDATA";
	public static final String LOCAL_BORDER = "mBorder";
	public static final String LOCAL_BKGND = "mBkgnd";
	public static final String LOCAL_ENTRY_INTERVAL = "mEntryInterval";
	public static final String LOCAL_ENTRY_STAY = "mEntryStay";
	public static final String LOCAL_ENTRY_EFFECT = "mEntryEffect";
	public static final String LOCAL_PROGFILE = "progFile";
	public static final String LOCAL_TEXT = "mText";
	public static final String LOCAL_DCLK = "mDclk";
	public static final String LOCAL_ACLK = "mAclk";
	public static final String LOCAL_FONT_NAME = "mFontName";
	public static final String LOCAL_FONT_COLOR = "mFontColor";
	public static final String LOCAL_FONT_SIZE = "mFontSize";
	public static final String LOCAL_FONT_BOLD = "mFontBold";
	public static final String LOCAL_WIFI_SSID = "mSsid";
	public static final String LOCAL_WIFI_PWD = "mPwd";
	public static final String LOCAL_PREVIEW = "preview.png";
	/**
	 * Built from LOCAL_PREVIEW, so the two stay in step.
	 */
	public static final String LOCAL_PREVIEW_PATH = "/" + LOCAL_PREVIEW;

	// font
	public static final String SD_JHLED_FONT_SAVE = "JHLED/fonts";
	/**
	 * Adds a leading slash to SD_JHLED_FONT_SAVE; SD_JHLED_FONT_ITEM adds a trailing one so a font
	 * file name can be appended.
	 */
	public static final String SD_JHLED_FONT = "/" + SD_JHLED_FONT_SAVE;
	/**
	 * Written out rather than derived, so it matches the folder in SD_JHLED_FONT_SAVE only if both
	 * are edited together.
	 */
	public static final String SD_JHLED = "/JHLED";
	public static final String SD_JHLED_FONT_ITEM = SD_JHLED_FONT + "/";
	public static final String SD_JHLED_PROGRAM = SD_JHLED + "/program";

	// version info
	public static final String SD_JHLED_VERSION = "http://www.downloads.example/android/version.xml";
	/**
	 * The trailing slash lets a font file name be appended to form its download address.
	 */
	public static final String SD_JHLED_FONT_URL = "http://www.downloads.example/android/FONT/";

	// assets
	public static final String ASSETS = "/assets/";
	/**
	 * These paths repeat the ASSETS prefix literally, so changing ASSETS leaves them as they are.
	 */
	public static final String ASSETS_SCREEN = "/assets/screen_config.xml";
	public static final String ASSETS_PROGRAM_FILE = "/assets/program_file.xml";
	public static final String ASSETS_UPDATE = "/assets/hardware_update.xml";

	// Remote設定
	public static final String COMM_REMOTE_IP = "ip";
}
