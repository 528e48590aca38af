/*
 * Builds a confirmation dialog for a device search. Its OK button shows a progress dialog and runs
 * packet.commSearch on a new thread.
 */
package com.valtetor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.mivania.jhled.R;
import com.valtetor.comm.Packet;

public class PublicMethod {

	/**
	 * Asks to search for the device; on OK the search runs on a worker thread and its result goes
	 * to handler as arg1 = 0, arg2 = the result code.
	 */
	public static void searchAlertDialog(final Activity activity, final Handler handler, final Packet packet) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.dialog_search_title));
		builder.setMessage(activity.getString(R.string.dialog_search_info));
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The fourth argument makes the progress indeterminate; the dialog stays until the
				// worker dismisses it.
				final ProgressDialog m_Dialog = ProgressDialog.show(activity,
						activity.getString(R.string.msg_wait), activity.getString(R.string.msg_search), true);
				new Thread() {
					@Override
					public void run() {
						try {
							Packet.CJhaResult res = packet.commSearch();
							Message message = new Message();
							message.arg1 = 0;
							message.arg2 = res.mRes;
							handler.sendMessage(message);
						} finally {
							// The finally removes the progress dialog even when commSearch throws,
							// and in that case no message reaches the handler.
							m_Dialog.dismiss();
						}
					}
				}.start();
			}
		});
		// Cancel has no listener, so it only closes the dialog.
		builder.setNegativeButton(activity.getString(R.string.cancel), null);
		builder.show();
	}
}
