/*
 * Queued with runOnUiThread by the receiver's log case when only message text is supplied.
 */
package app.ui.task;

import android.widget.TextView;

import app.ids.ResIds;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

/**
 * Sets the shared status text view from a literal string.
 */
public final class SetStatusTextTask implements Runnable {

    public final MainActivity activity;
    public final String text;

    public SetStatusTextTask(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        TextView txtStatus = (TextView) activity.findViewCached(ResIds.txt_status);
        // The text is set as given; the receiver has already skipped empty messages.
        txtStatus.setText(text);
    }
}
