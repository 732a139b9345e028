/*
 * Launches the app from SplashActivity and waits up to 10 s for it to start another activity,
 * which Host then opens as MainActivity. The test checks the setting list's seven titles in order,
 * and that start is enabled and stop disabled. Host.start is called inside the test, while
 * tearDown stops it.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ids.ResIds;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;
import jp.co.brisarix.rs_ms3a.approot.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void launcherOpensMainScreenWithSevenSettingRows() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Peeking leaves the intent in the queue, so launchStartedActivity can still take it.
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10_000));
        MainActivity main = (MainActivity) Host.launchStartedActivity();

        ListAdapter rows = ((ListView) main.findViewById(ResIds.lv_setting)).getAdapter();
        assertEquals(7, rows.getCount());
        String[] titles = {"Management Server Address", "Gateway Callsign", "GW Type", "Allowed HolePunching",
                "Allowed Callsign", "Allowed Callsign List", "Display Auto Off"};
        for (int i = 0; i < titles.length; i++) {
            // Each row is a Map, and its displayed title is stored under the "title" key.
            assertEquals(titles[i], ((Map<?, ?>) rows.getItem(i)).get("title"));
        }
        assertTrue(main.findViewById(ResIds.btn_start).isEnabled());
        assertFalse(main.findViewById(ResIds.btn_stop).isEnabled());
    }
}
