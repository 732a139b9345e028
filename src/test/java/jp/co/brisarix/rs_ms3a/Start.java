/*
 * Launches the app the same way LaunchTest does, but asserts nothing: it prints the main screen's
 * title, each setting row's title and comment, and whether the start and stop buttons are enabled.
 * Host is started and stopped inside the test itself, since there is no tearDown.
 */
package jp.co.brisarix.rs_ms3a;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ids.ResIds;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import jp.co.brisarix.rs_ms3a.approot.SplashActivity;

/**
 * Starts the app from its launcher activity as the README says, and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.UsbPermissionDialog.class)
public class Start {
    @Test
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The result is ignored; if nothing was started within 10 s, launchStartedActivity fails
        // on the missing intent.
        Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10_000);
        MainActivity main = (MainActivity) Host.launchStartedActivity();
        Host.step();
        System.out.println("== " + main.getTitle());
        ListAdapter rows = ((ListView) main.findViewById(ResIds.lv_setting)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println(row.get("title") + ": " + row.get("comment"));
        }
        System.out.println("START " + (main.findViewById(ResIds.btn_start).isEnabled() ? "enabled" : "disabled")
                + ", STOP " + (main.findViewById(ResIds.btn_stop).isEnabled() ? "enabled" : "disabled"));
        Host.stop();
    }
}
