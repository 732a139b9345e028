/*
 * Runnable that shows an error alert whose message is a string resource followed by a code in
 * parentheses: text "Failed" with code 42 gives "Failed(42)". Run it on the UI thread with a
 * context that can host a window, such as an Activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public final class CodedErrorDialog implements Runnable {

	public final Context context;

	public final int messageResId;

	public final int code;

	public CodedErrorDialog(final Context context, int messageResId, int code) {
		super();
		this.context = context;
		this.messageResId = messageResId;
		this.code = code;
	}

	// --- Runnable ---

	@Override
	public void run() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(MyApplication.getInstance().getString(R.string.error));
		builder.setMessage(MyApplication.getInstance().getString(messageResId) + "(" + code + ")");
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(MyApplication.getInstance().getString(R.string.ok), null);

		builder.show();
	}

}
