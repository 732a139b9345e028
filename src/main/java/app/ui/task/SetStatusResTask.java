/*
 * Queued with runOnUiThread by the receiver's log case when a resource id is supplied.
 */
package app.ui.task;

import android.widget.TextView;

import app.ids.ResIds;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

/**
 * Sets the shared status text view from a string resource.
 */
public final class SetStatusResTask implements Runnable {

    public final MainActivity activity;
    public final int stringRes;

    public SetStatusResTask(MainActivity activity, int stringRes) {
        this.activity = activity;
        this.stringRes = stringRes;
    }

    @Override
    public final void run() {
        // The cached view must be a TextView or the cast throws, and the string is resolved only
        // when the task runs.
        TextView txtStatus = (TextView) activity.findViewCached(ResIds.txt_status);
        txtStatus.setText(activity.getString(stringRes));
    }
}
