/*
 * Runnable that shows an error alert with a ready-made message string and an OK button that only
 * dismisses the dialog. Run it on the UI thread with a context that can host a window.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public final class TextErrorDialog implements Runnable {

	public final Context context;

	public final String message;

	public TextErrorDialog(final Context context, String message) {
		super();
		this.context = context;
		this.message = message;
	}

	// --- Runnable ---

	@Override
	public void run() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(MyApplication.getInstance().getString(R.string.error));
		builder.setMessage(message);
		builder.setPositiveButton(MyApplication.getInstance().getString(R.string.ok), null);

		builder.show();
	}

}
