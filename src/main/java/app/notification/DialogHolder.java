/*
 * Wraps a single Dialog reference, with a static slot for a shared current holder.
 */
package app.notification;

import android.app.Dialog;

public class DialogHolder {
    public Dialog dialog;
    public static DialogHolder current;

    public DialogHolder() {
    }
}
