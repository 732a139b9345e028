/*
 * Queued on the UI thread by the receiver's progress-close case.
 */
package app.ui.task;

import android.app.Dialog;

import app.notification.DialogHolder;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

/**
 * Hides the activity's progress dialog from the UI thread and releases its holder.
 */
public final class DismissProgressTask implements Runnable {

    public final MainActivity activity;

    public DismissProgressTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        DialogHolder holder = activity.pendingGateway;
        if (holder != null) {
            Dialog d = holder.dialog;
            if (d != null && d.isShowing()) {
                holder.dialog.dismiss();
            }
            // Cleared even when nothing was showing, so the next show broadcast binds
            // DialogHolder.current again; that holder still references the dismissed dialog.
            activity.pendingGateway = null;
        }
    }
}
