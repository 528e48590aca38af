/*
 * Lists sixteen downloadable fonts as buttons, and each button's text doubles as its state:
 * download, cancel or finished. On create, a worker thread scans JHLED/fonts on external storage
 * and marks as finished each button whose file is already there. Index j of the define_font_file
 * array belongs to the j-th button in both the scan and onClick. A click in the download state
 * enqueues a DownloadManager request and stores its id in the button's static field; a click in
 * the cancel state removes that request. CompleteReceiver maps each successful download's id back
 * to its button and marks it finished.
 */
package com.valtetor.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivania.jhled.R;

import java.io.File;

public class Font extends Activity implements View.OnClickListener
{
  private Button btn_fzst;
  private Button btn_fzyt;
  private Button btn_wryh;
  private Button btn_wryhb;
  private Button btn_fs;
  private Button btn_ht;
  private Button btn_kt;
  private Button btn_ls;
  private Button btn_yy;
  private Button btn_hwcy;
  private Button btn_hwfs;
  private Button btn_hwxh;
  private Button btn_hwxk;
  private Button btn_hwxw;
  private Button btn_hwzs;
  private Button btn_jdstj;
  private RelativeLayout rl_back;

  private ProgressDialog m_Dialog;
  
  /**
   * These ids are static, so they outlive one instance of the screen; each stays 0 until its font
   * is enqueued, and the receiver matches completed ids against them.
   */
  private static long id_fzst=0;
  private static long id_fzyt=0;
  private static long id_wryh=0;
  private static long id_wryhb=0;
  private static long id_fs=0;
  private static long id_ht=0;
  private static long id_kt=0;
  private static long id_ls=0;
  private static long id_yy=0;
  private static long id_hwcy=0;
  private static long id_hwfs=0;
  private static long id_hwxh=0;
  private static long id_hwxk=0;
  private static long id_hwxw=0;
  private static long id_hwzs=0;
  private static long id_jdstj=0;
  
  /**
   * manager and receiver are set in initDown, which onCreate runs before toolsListen enables the
   * clicks that use manager.
   */
  private DownloadManager manager;
  private CompleteReceiver receiver;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_font);

    // loadData reads the buttons that initTools found, so that order must hold.
    initTools();
    loadData();
    initDown();
    toolsListen();
  }
  
  private void initTools()
  {
    btn_fzst=(Button)this.findViewById(R.id.btn_font_fzst);
    btn_fzyt=(Button)this.findViewById(R.id.btn_font_fzyt);
    btn_wryh=(Button)this.findViewById(R.id.btn_font_wryh);
    btn_wryhb=(Button)this.findViewById(R.id.btn_font_wryhb);
    btn_fs=(Button)this.findViewById(R.id.btn_font_fs);
    btn_ht=(Button)this.findViewById(R.id.btn_font_ht);
    btn_kt=(Button)this.findViewById(R.id.btn_font_kt);
    btn_ls=(Button)this.findViewById(R.id.btn_font_ls);
    btn_yy=(Button)this.findViewById(R.id.btn_font_yy);
    btn_hwcy=(Button)this.findViewById(R.id.btn_font_hwcy);
    btn_hwfs=(Button)this.findViewById(R.id.btn_font_hwfs);
    btn_hwxh=(Button)this.findViewById(R.id.btn_font_hwxh);
    btn_hwxk=(Button)this.findViewById(R.id.btn_font_hwxk);
    btn_hwxw=(Button)this.findViewById(R.id.btn_font_hwxw);
    btn_hwzs=(Button)this.findViewById(R.id.btn_font_hwzs);
    btn_jdstj=(Button)this.findViewById(R.id.btn_font_jdstj);
    rl_back=(RelativeLayout)this.findViewById(R.id.rl_font_back);
  }
  
  private void loadData()
  {
    // Shown before the scan thread starts and dismissed in its finally block, even if the scan
    // throws.
    m_Dialog=ProgressDialog.show(this,getString(R.string.msg_wait),getString(
      R.string.msg_loading),true);
    
    // The resource array must list file names in the same order as arr_btn, because the scan and
    // onClick both pair them by index.
    final String[] arr_file=getResources().getStringArray(R.array.define_font_file);
    final Button[] arr_btn={btn_fzst,btn_fzyt,btn_wryh,btn_wryhb,btn_fs,btn_ht,
        btn_kt,btn_ls,btn_yy,btn_hwcy,btn_hwfs,btn_hwxh,btn_hwxk,
        btn_hwxw,btn_hwzs,btn_jdstj};
    
    Thread th=new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          File sd=Environment.getExternalStorageDirectory();
          // downLoad saves into this same public folder, so a font fetched earlier is found here
          // the next time the screen opens.
          String path=sd.getPath()+"/JHLED/fonts";
          
          File file=new File(path);
          // listFiles returns null when the folder is missing or unreadable, which the null check
          // below covers.
          File[] files=file.listFiles();
          
          // mark the fonts that are already on the storage as finished
          if(files!=null)
          {
            for(int i=0;i<files.length;i++)
            {
              String filename=files[i].getName();
              for(int j=0;j<arr_file.length;j++)
                if(filename.equals(arr_file[j]))
                {
                  // views are changed on the UI thread only
                  final Button btn=arr_btn[j];
                  // The scan runs on a worker thread, so the button change is posted to the main
                  // thread; btn is copied into a final local for the Runnable.
                  runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                      btnSet(btn);
                    }
                  });
                  // Stops at the first matching name; a file whose name matches no entry leaves
                  // every button unchanged.
                  break;
                }
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          m_Dialog.dismiss();
        }
      }
    };
    th.start();
  }
  
  /**
   * The finished text is what onClick checks to ignore further clicks on this button.
   */
  private void btnSet(Button btn)
  {
    btn.setBackgroundResource(R.color.red);
    btn.setText(R.string.font_finish);
  }
  
  private void initDown()
  {
    // The receiver is only created here; onResume registers it.
    manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
    receiver=new CompleteReceiver();
  }

  private void toolsListen()
  {
    // One shared handler serves all sixteen buttons and the back row, and branches on the view id.
    btn_fzst.setOnClickListener(this);
    btn_fzyt.setOnClickListener(this);
    btn_wryh.setOnClickListener(this);
    btn_wryhb.setOnClickListener(this);
    btn_fs.setOnClickListener(this);
    btn_ht.setOnClickListener(this);
    btn_kt.setOnClickListener(this);
    btn_ls.setOnClickListener(this);
    btn_yy.setOnClickListener(this);
    btn_hwcy.setOnClickListener(this);
    btn_hwfs.setOnClickListener(this);
    btn_hwxh.setOnClickListener(this);
    btn_hwxk.setOnClickListener(this);
    btn_hwxw.setOnClickListener(this);
    btn_hwzs.setOnClickListener(this);
    btn_jdstj.setOnClickListener(this);
    rl_back.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    // The state strings are re-read on each click and compared with the button's current text, so
    // they must match the texts set through setText.
    String[] arr_file=getResources().getStringArray(R.array.define_font_file);
    String finish=getResources().getString(R.string.font_finish);
    String download=getResources().getString(R.string.font_dowload);
    
    switch(v.getId())
    {
      // The back row just closes the screen; every font case below follows the same pattern with
      // its own index.
      case R.id.rl_font_back:
        finish();
        break;
      case R.id.btn_font_fzst:
        // Example: a button showing the download text switches to cancel and enqueues; clicked
        // again while showing cancel, it reverts to download and removes the request; a finished
        // button ignores clicks.
        if(!btn_fzst.getText().equals(finish))
        {
          if(btn_fzst.getText().equals(download))
          {
            btn_fzst.setText(R.string.font_cancel);
            // The URL ends with the same file name used as the local file name, so the later scan
            // recognises the saved font.
            id_fzst=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[0],arr_file[0]);
          }
          else
          {
            btn_fzst.setText(R.string.font_dowload);
            // Removes the request by the id stored when the download was enqueued.
            manager.remove(id_fzst);
          }
        }
        break;
      case R.id.btn_font_fzyt:
        if(!btn_fzyt.getText().equals(finish))
        {
          if(btn_fzyt.getText().equals(download))
          {
            btn_fzyt.setText(R.string.font_cancel);
            id_fzyt=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[1],arr_file[1]);
          }
          else
          {
            btn_fzyt.setText(R.string.font_dowload);
            manager.remove(id_fzyt);
          }
        }
        break;
      case R.id.btn_font_wryh:
        if(!btn_wryh.getText().equals(finish))
        {
          if(btn_wryh.getText().equals(download))
          {
            btn_wryh.setText(R.string.font_cancel);
            id_wryh=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[2],arr_file[2]);
          }
          else
          {
            btn_wryh.setText(R.string.font_dowload);
            manager.remove(id_wryh);
          }
        }
        break;
      case R.id.btn_font_wryhb:
        if(!btn_wryhb.getText().equals(finish))
        {
          if(btn_wryhb.getText().equals(download))
          {
            btn_wryhb.setText(R.string.font_cancel);
            id_wryhb=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[3],arr_file[3]);
          }
          else
          {
            btn_wryhb.setText(R.string.font_dowload);
            manager.remove(id_wryhb);
          }
        }
        break;
      case R.id.btn_font_fs:
        if(!btn_fs.getText().equals(finish))
        {
          if(btn_fs.getText().equals(download))
          {
            btn_fs.setText(R.string.font_cancel);
            id_fs=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[4],arr_file[4]);
          }
          else
          {
            btn_fs.setText(R.string.font_dowload);
            manager.remove(id_fs);
          }
        }
        break;
      case R.id.btn_font_ht:
        if(!btn_ht.getText().equals(finish))
        {
          if(btn_ht.getText().equals(download))
          {
            btn_ht.setText(R.string.font_cancel);
            id_ht=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[5],arr_file[5]);
          }
          else
          {
            btn_ht.setText(R.string.font_dowload);
            manager.remove(id_ht);
          }
        }
        break;
      case R.id.btn_font_kt:
        if(!btn_kt.getText().equals(finish))
        {
          if(btn_kt.getText().equals(download))
          {
            btn_kt.setText(R.string.font_cancel);
            id_kt=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[6],arr_file[6]);
          }
          else
          {
            btn_kt.setText(R.string.font_dowload);
            manager.remove(id_kt);
          }
        }
        break;
      case R.id.btn_font_ls:
        if(!btn_ls.getText().equals(finish))
        {
          if(btn_ls.getText().equals(download))
          {
            btn_ls.setText(R.string.font_cancel);
            id_ls=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[7],arr_file[7]);
          }
          else
          {
            btn_ls.setText(R.string.font_dowload);
            manager.remove(id_ls);
          }
        }
        break;
      case R.id.btn_font_yy:
        if(!btn_yy.getText().equals(finish))
        {
          if(btn_yy.getText().equals(download))
          {
            btn_yy.setText(R.string.font_cancel);
            id_yy=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[8],arr_file[8]);
          }
          else
          {
            btn_yy.setText(R.string.font_dowload);
            manager.remove(id_yy);
          }
        }
        break;
      case R.id.btn_font_hwcy:
        if(!btn_hwcy.getText().equals(finish))
        {
          if(btn_hwcy.getText().equals(download))
          {
            btn_hwcy.setText(R.string.font_cancel);
            id_hwcy=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[9],arr_file[9]);
          }
          else
          {
            btn_hwcy.setText(R.string.font_dowload);
            manager.remove(id_hwcy);
          }
        }
        break;
      case R.id.btn_font_hwfs:
        if(!btn_hwfs.getText().equals(finish))
        {
          if(btn_hwfs.getText().equals(download))
          {
            btn_hwfs.setText(R.string.font_cancel);
            id_hwfs=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[10],arr_file[10]);
          }
          else
          {
            btn_hwfs.setText(R.string.font_dowload);
            manager.remove(id_hwfs);
          }
        }
        break;
      case R.id.btn_font_hwxh:
        if(!btn_hwxh.getText().equals(finish))
        {
          if(btn_hwxh.getText().equals(download))
          {
            btn_hwxh.setText(R.string.font_cancel);
            id_hwxh=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[11],arr_file[11]);
          }
          else
          {
            btn_hwxh.setText(R.string.font_dowload);
            manager.remove(id_hwxh);
          }
        }
        break;
      case R.id.btn_font_hwxk:
        if(!btn_hwxk.getText().equals(finish))
        {
          if(btn_hwxk.getText().equals(download))
          {
            btn_hwxk.setText(R.string.font_cancel);
            id_hwxk=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[12],arr_file[12]);
          }
          else
          {
            btn_hwxk.setText(R.string.font_dowload);
            manager.remove(id_hwxk);
          }
        }
        break;
      case R.id.btn_font_hwxw:
        if(!btn_hwxw.getText().equals(finish))
        {
          if(btn_hwxw.getText().equals(download))
          {
            btn_hwxw.setText(R.string.font_cancel);
            id_hwxw=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[13],arr_file[13]);
          }
          else
          {
            btn_hwxw.setText(R.string.font_dowload);
            manager.remove(id_hwxw);
          }
        }
        break;
      case R.id.btn_font_hwzs:
        if(!btn_hwzs.getText().equals(finish))
        {
          if(btn_hwzs.getText().equals(download))
          {
            btn_hwzs.setText(R.string.font_cancel);
            id_hwzs=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[14],arr_file[14]);
          }
          else
          {
            btn_hwzs.setText(R.string.font_dowload);
            manager.remove(id_hwzs);
          }
        }
        break;
      case R.id.btn_font_jdstj:
        if(!btn_jdstj.getText().equals(finish))
        {
          if(btn_jdstj.getText().equals(download))
          {
            btn_jdstj.setText(R.string.font_cancel);
            id_jdstj=downLoad("http://www.led-vendor.example/android/FONT/"+arr_file[15],arr_file[15]);
          }
          else
          {
            btn_jdstj.setText(R.string.font_dowload);
            manager.remove(id_jdstj);
          }
        }
        break;
    }
  }
  
  /**
   * Builds a request allowed on Wi-Fi or mobile data, hidden from the system Downloads list, and
   * saved as JHLED/fonts/filename in public external storage; returns the id that enqueue assigns,
   * which the caller stores.
   */
  private long downLoad(String url,String filename)
  {
    DownloadManager.Request down=new DownloadManager.Request(Uri.parse(url));
    down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);
    down.setVisibleInDownloadsUi(false);
    down.setDestinationInExternalPublicDir("JHLED/fonts",filename);
    return manager.enqueue(down);
  }
  
  /**
   * Only a button still showing cancel is marked finished; if the user cancelled in the meantime,
   * its download text is kept.
   */
  private void downFinish(Button btn)
  {
    if(btn.getText().equals(getResources().getString(R.string.font_cancel)))
    {
      btn.setBackgroundResource(R.color.red);
      btn.setText(R.string.font_finish);
    }
  }
  
  @Override
  protected void onResume()
  {
    // The receiver is registered on every resume and unregistered only in onDestroy.
    registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    super.onResume();
  }
  
  @Override
  protected void onDestroy()
  {
    // receiver is non-null once onCreate has run initDown.
    if(receiver!=null)
      unregisterReceiver(receiver);
    super.onDestroy();
  }
  
  class CompleteReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context,Intent intent)
    {
      if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
      {
        // Falls back to -1 when the intent carries no download id.
        long downId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
        // a failed download leaves its button on Cancel, not finished
        Cursor c=manager.query(new DownloadManager.Query().setFilterById(downId));
        // moveToFirst is false for an id the manager no longer knows, such as a removed request,
        // so saved is false and nothing changes.
        boolean saved=c.moveToFirst()&&c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL;
        // The cursor is closed before any early return, so it does not stay open.
        c.close();
        if(!saved)
          return;
        // Compared against each stored id in turn; an id that matches none of them changes no
        // button.
        if(downId==id_fzst)
          downFinish(btn_fzst);
        else if(downId==id_fzyt)
          downFinish(btn_fzyt);
        else if(downId==id_wryh)
          downFinish(btn_wryh);
        else if(downId==id_wryhb)
          downFinish(btn_wryhb);
        else if(downId==id_fs)
          downFinish(btn_fs);
        else if(downId==id_ht)
          downFinish(btn_ht);
        else if(downId==id_kt)
          downFinish(btn_kt);
        else if(downId==id_ls)
          downFinish(btn_ls);
        else if(downId==id_yy)
          downFinish(btn_yy);
        else if(downId==id_hwcy)
          downFinish(btn_hwcy);
        else if(downId==id_hwfs)
          downFinish(btn_hwfs);
        else if(downId==id_hwxh)
          downFinish(btn_hwxh);
        else if(downId==id_hwxk)
          downFinish(btn_hwxk);
        else if(downId==id_hwxw)
          downFinish(btn_hwxw);
        else if(downId==id_hwzs)
          downFinish(btn_hwzs);
        else if(downId==id_jdstj)
          downFinish(btn_jdstj);
      }
    }    
  }
}
