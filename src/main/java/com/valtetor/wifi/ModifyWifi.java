/*
 * Keeps a Wi-Fi SSID and password in memory and copies them to and from SharedPreferences under
 * the keys "mSsid" and "mPwd".
 */
package com.valtetor.wifi;

import android.content.SharedPreferences;

public class ModifyWifi {
    private String mSSid;
    private String mPwd;
    public void loadConfig(SharedPreferences mPreferences){
        // Absent keys load as empty strings.
        mSSid=mPreferences.getString("mSsid","");
        mPwd=mPreferences.getString("mPwd","");
    }
    public void saveConfig(SharedPreferences mPreferences){
        SharedPreferences.Editor editor = mPreferences.edit();
        // A null field, such as before any load or set, makes putString remove that key.
        editor.putString("mSsid", mSSid);
        editor.putString("mPwd", mPwd);
        // commit() writes synchronously and blocks the calling thread.
        editor.commit();
    }

    public String getmSSid() {
        return mSSid;
    }

    public void setmSSid(String mSSid) {
        this.mSSid = mSSid;
    }

    public String getmPwd() {
        return mPwd;
    }

    public void setmPwd(String mPwd) {
        this.mPwd = mPwd;
    }
}
