/*
 * Shows the app version and three actions: an update check, opening HdrInfo, and a device reset.
 * The reset path needs Wi-Fi and a confirmation, then builds a Packet from the "Config"
 * preferences and runs commReset on a worker thread behind a progress dialog. The worker posts its
 * result to the handler. In that message arg1 names the operation (0 search, 1 reset) and arg2
 * carries the result code. The handler runs on the main thread and turns the code into a toast.
 * onCreate must call initTools first, because initView and toolsListen use the views it looks up.
 */
package com.valtetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;
import com.valtetor.tools.NetCheck;
import com.valtetor.tools.PublicMethod;
import com.valtetor.update.UpdateManager;

@SuppressLint("HandlerLeak")
public class About extends Activity
{
  private TextView tv_version;
  private TextView tv_link;
  private RelativeLayout rl_check;
  private RelativeLayout rl_hdr;
  private RelativeLayout rl_reset;

  /**
   * Time of the last Back press that showed the exit toast, in milliseconds; it starts at 0, so
   * the first press always shows the toast.
   */
  private long mExitTime;
  private ProgressDialog m_Dialog;
  
  /**
   * Assigned only when a reset is confirmed; the handler passes it to
   * PublicMethod.searchAlertDialog, so it is set before any worker thread can post.
   */
  private Packet mPacket;
  /**
   * Created during construction on the main thread, so handleMessage runs there and may show
   * toasts and dialogs.
   */
  private Handler handler=new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      String msg_str=null;

      // Checked before arg1, so a TCP-open error goes to the search dialog whatever operation sent
      // it.
      if(msg.arg2==Packet.mErrorTcpOpen)
        PublicMethod.searchAlertDialog(About.this,handler,mPacket);
      else
      {
        switch(msg.arg1)
        {
          case 0://search
            // Example: arg2 0 gives the success text; arg2 3 gives the failure text followed by
            // "3".
            msg_str=(msg.arg2==0)?getString(R.string.error_search_success):getString(
                R.string.error_search_failed)+Integer.toString(msg.arg2);
            break;
          case 1://reset
            msg_str=(msg.arg2==0)?getString(R.string.error_reset_success):getString(
                R.string.error_reset_failed)+Integer.toString(msg.arg2);
            break;
        }
        // For an arg1 other than 0 or 1, msg_str stays null and no toast is shown.
        if(msg_str!=null)
          Toast.makeText(getApplicationContext(),msg_str,Toast.LENGTH_SHORT).show();
      }
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    
    initTools();
    initView();
    toolsListen();
  }
  
  private void initTools()
  {
    tv_version=(TextView)this.findViewById(R.id.tv_about_version);
    tv_link=(TextView)this.findViewById(R.id.tv_about_link);
    rl_check=(RelativeLayout)this.findViewById(R.id.rl_about_check);
    rl_hdr=(RelativeLayout)this.findViewById(R.id.rl_about_hdr);
    rl_reset=(RelativeLayout)this.findViewById(R.id.rl_about_reset);
  }
  
  private void initView()
  {
    PackageInfo pi;
    try
    {
      PackageManager pm=getPackageManager();
      pi=pm.getPackageInfo(getPackageName(),0);
      // Shown as "V" plus the version name; if the package lookup fails, the view keeps its layout
      // text.
      tv_version.setText("V"+pi.versionName);
    }
    catch(PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    // Without this movement method, links in the text would not respond to taps.
    tv_link.setMovementMethod(LinkMovementMethod.getInstance());
  }
  
  private void toolsListen()
  {
    rl_check.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        UpdateManager manager=new UpdateManager(About.this);
        manager.checkUpdate();
      }
    });

    rl_hdr.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // 未联网
        if(!NetCheck.isWifiConnected(getApplicationContext()))
          NetCheck.wifiMessage(getApplicationContext());
        else//已联网
        {
          Intent intent=new Intent(getApplicationContext(),HdrInfo.class);
          startActivity(intent);
        }
      }
    });

    rl_reset.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // 未联网
        if(!NetCheck.isWifiConnected(getApplicationContext()))
          NetCheck.wifiMessage(getApplicationContext());
        else//已联网
        {
          // The reset runs only after the positive button is pressed; Cancel does nothing.
          AlertDialog.Builder builder=new AlertDialog.Builder(About.this);
    
          builder.setTitle(getString(R.string.reset_title));
          builder.setMessage(getString(R.string.reset_message));
          builder.setPositiveButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog,int whichButton)
            {
              // A new Packet is built from the saved "Config" preferences on every confirmation.
              SharedPreferences mPreferences=About.this.getSharedPreferences("Config",Context.MODE_PRIVATE);
              mPacket=new Packet(mPreferences);
              
              // Shown on the main thread before the worker starts; the worker's finally block
              // dismisses it whether commReset succeeds or throws.
              m_Dialog=ProgressDialog.show(About.this,getString(R.string.msg_wait),getString(
                  R.string.msg_reset),true);
              
              Thread th=new Thread()
              {
                @Override
                public void run()
                {
                  Packet.CJhaResult res;
                  Message message;
    
                  try
                  {
                    res=mPacket.commReset();
    
                    message=new Message();
                    // arg1 1 tells the handler this is a reset result, and arg2 carries the code
                    // that commReset returned.
                    message.arg1=1;
                    message.arg2=res.mRes;
                    handler.sendMessage(message);
                  }
                  catch(Exception e)
                  {
                    m_Dialog.dismiss();
    
                    e.printStackTrace();
                    // obtainMessage(0,1,-1) sets what 0, arg1 1 and arg2 -1, so the handler shows
                    // the reset-failed text with "-1".
                    handler.sendMessage(handler.obtainMessage(0,1,-1));
                  }
                  finally
                  {
                    m_Dialog.dismiss();
                  }
                }
              };
                
              th.start();
            }
          });
          builder.setNegativeButton(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog,int whichButton)
            {
            }
          });
          builder.show();
        }
      }
    });
    
  }
  
  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event)
  {
    if(keyCode==KeyEvent.KEYCODE_BACK)
    {
      // Two Back presses within 2000 ms close the screen. Example: a press at 10000 shows the
      // toast and stores 10000; a press at 11500 differs by 1500 and finishes; a press at 12500
      // instead differs by 2500 and shows the toast again.
      if((System.currentTimeMillis()-mExitTime)>2000)
      {
        Toast.makeText(this,R.string.msg_exit,Toast.LENGTH_SHORT).show();
        mExitTime=System.currentTimeMillis();
      }
      else
        finish();
      // Back is consumed in both branches; other keys go to the default handling.
      return true;
    }
    return super.onKeyDown(keyCode,event);
  }
}
