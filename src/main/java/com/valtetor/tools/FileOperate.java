/*
 * Wraps one app-private file, named at construction and reached through the Context. Writing needs
 * openFile first, which opens the file with mode 0 so earlier contents are replaced; each write
 * then goes to that stream until closeFile. read opens its own input stream and works whether or
 * not a write stream is open.
 */
package com.valtetor.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOperate {

    private Context context;
    FileOutputStream fos = null;
    FileInputStream  fis = null;
    String           strNameString;


    public FileOperate(Context context, String strNameString) {
        this.context = context;
        this.strNameString = strNameString;
    }

    // 以覆盖方式打开文件，bAppend未使用
    public boolean openFile(boolean bAppend) {
        boolean bRet = false;

        // The name must not be null, since isEmpty is called on it; an empty name leaves fos null.
        if(!strNameString.isEmpty()) {
            try {
                fos = context.openFileOutput(strNameString, 0);
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
            }
        }

        return bRet;
    }

    public void closeFile() {
        if(fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    }

    public void write(byte[] buffer) {
        // Without a successful openFile this does nothing, and write errors are only printed.
        if(fos != null) {
            try {
                fos.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] read() {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        if(!strNameString.isEmpty()) {
            try {
                fis = context.openFileInput(strNameString);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fis = null;
            }
            if(fis != null) {
                int nLen = 0;
                try {
                    // Copies the file in chunks of up to 1024 bytes; if reading fails part way,
                    // the bytes gathered so far are still returned.
                    while((nLen = fis.read(buffer)) != -1) {
                        ostream.write(buffer,0,nLen);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
        
    	try {
    		ostream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        if(fis != null) {
            try {
            	fis.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }

        // Closing a ByteArrayOutputStream has no effect, so its contents stay readable; a missing
        // file or an empty name yields an empty array.
        return ostream.toByteArray();
    }

}
