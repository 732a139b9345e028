/*
 * Runnable that shows an error alert with its message taken from a string resource and a single OK
 * button that only dismisses the dialog. Run it on the UI thread with a context that can host a
 * window, such as an Activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public final class ResourceErrorDialog implements Runnable {

	public final Context context;

	public final int messageResId;

	public ResourceErrorDialog(final Context context, int messageResId) {
		super();
		this.context = context;
		this.messageResId = messageResId;
	}

	// --- Runnable ---

	@Override
	public void run() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(MyApplication.getInstance().getString(R.string.error));
		builder.setMessage(MyApplication.getInstance().getString(messageResId));
		builder.setPositiveButton(MyApplication.getInstance().getString(R.string.ok), null);

		builder.show();
	}

}
