/*
 * Queued by the receiver's progress-show case, which passes the holder it stored on the activity.
 */
package app.ui.task;

import android.app.Dialog;
import android.view.Window;

import app.notification.DialogHolder;
import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

/**
 * Replaces any previously-visible progress dialog with a new one and shows it.
 */
public final class ShowProgressTask implements Runnable {

    public final DialogHolder holder;
    public final MainActivity activity;

    public ShowProgressTask(DialogHolder holder, MainActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Dialog d = holder.dialog;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
        // A new Dialog is built on every run, so the holder always references the one just shown.
        holder.dialog = new Dialog(activity);
        holder.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        holder.dialog.setContentView(R.layout.my_progress_bar);
        // The user cannot cancel it, so it is removed through the holder, as DismissProgressTask
        // does.
        holder.dialog.setCancelable(false);
        holder.dialog.show();
    }
}
