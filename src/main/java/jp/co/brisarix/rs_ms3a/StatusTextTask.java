/*
 * Runnable that replaces the activity's status text with a string resource; it touches the
 * TextView directly, so it has to run on the UI thread.
 */
package jp.co.brisarix.rs_ms3a;

/**
 * ステータス表示の更新処理.
 */
public final class StatusTextTask implements Runnable {

    final MainActivity activity;

    final int resourceId;

    public StatusTextTask(final MainActivity activity, final int resourceId) {
        this.activity = activity;
        this.resourceId = resourceId;
    }

    public final void run() {
        activity.statusText.setText(activity.getString(resourceId)); // ステータス表示の更新
    }

}
