/*
 * Edits each setting row of MainActivity through its dialog, then checks the row's "comment" text
 * both in the same activity and in a fresh one from reopen, which shows the value was stored.
 * tapRow clicks a row and returns the dialog it opened. answer types text and confirms, and choose
 * picks an item and confirms; in both, BUTTON_NEGATIVE is the button that accepts the input. The
 * last two tests drive AllowedCallsignActivity, which row 5 opens.
 */
package jp.co.brisarix.rs_ms3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ids.ResIds;
import jp.co.brisarix.rs_ms3a.approot.AllowedCallsignActivity;
import jp.co.brisarix.rs_ms3a.approot.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private AlertDialog tapRow(int position) {
        Host.run(250);
        // Compared with the dialog that was latest before the click, so an old dialog is not
        // mistaken for a new one; null means the tap opened nothing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) main.findViewById(ResIds.lv_setting)).performItemClick(null, position, position);
        Host.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private static void answer(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The negative button accepts the text here, as the stored values in the tests show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.step();
    }

    private static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.step();
    }

    private static String row(MainActivity activity, int position) {
        // Each row's "comment" value is the setting as it is displayed.
        return (String) ((Map<?, ?>) ((ListView) activity.findViewById(ResIds.lv_setting)).getAdapter().getItem(position)).get("comment");
    }

    private static boolean alertShows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An alert counts only while it is still showing and its message matches exactly.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private MainActivity reopen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void managementServerAddressIsResolvedBeforeItIsKept() {
        answer(tapRow(0), "localhost");
        // The name is resolved before it is stored, so the row is polled for up to 10 s instead of
        // being read at once.
        assertTrue(Host.runUntil(() -> "localhost".equals(row(main, 0)), 10_000));

        // An unresolvable name brings up MANAGEMENT_SERVER_ADDRESS_INCORRECT, and both the open
        // and the reopened activity keep the earlier value.
        answer(tapRow(0), "no-such-host.invalid");
        assertTrue(Host.runUntil(() -> alertShows(main.getString(R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT)), 10_000));
        assertEquals("localhost", row(main, 0));
        assertEquals("localhost", row(reopen(), 0));
    }

    @Test
    public void gatewayCallsignIsUpperCasedAndChecked() {
        // Lower-case input is stored upper-cased. A value without the space and suffix brings up
        // GW_CALLSIGN_INCORRECT and leaves the stored one in place.
        answer(tapRow(1), "jh1abc a");
        assertEquals("JH1ABC A", row(main, 1));

        answer(tapRow(1), "jh1abc");
        assertTrue(Host.runUntil(() -> alertShows(main.getString(R.string.GW_CALLSIGN_INCORRECT)), 5_000));
        assertEquals("JH1ABC A", row(main, 1));
        assertEquals("JH1ABC A", row(reopen(), 1));
    }

    @Test
    public void gwTypeSetsTheAddressPresetOfTheType() {
        // Item 1 sets "Global" and empties the address row. Item 0 sets "Japan" and fills the
        // address row with its preset.
        choose(tapRow(2), 1);
        assertEquals("Global", row(main, 2));
        assertEquals("", row(main, 0));

        choose(tapRow(2), 0);
        assertEquals("Japan", row(main, 2));
        assertEquals("trust.d-star.info", row(main, 0));
        assertEquals("Japan", row(reopen(), 2));
    }

    @Test
    public void holePunchingAndCallsignCheckSwitch() {
        // Item 1 turns on both hole punching and the call-sign check; item 0 turns both off again,
        // and reopened activities show each state.
        choose(tapRow(3), 1);
        choose(tapRow(4), 1);
        assertEquals("ON", row(main, 3));
        assertEquals("Enable", row(main, 4));
        MainActivity again = reopen();
        assertEquals("ON", row(again, 3));
        assertEquals("Enable", row(again, 4));

        choose(tapRow(3), 0);
        choose(tapRow(4), 0);
        assertEquals("OFF", row(reopen(), 3));
        assertEquals("Disable", row(reopen(), 4));
    }

    @Test
    public void displayAutoOffKeepsTheScreenOnWhenDisabled() {
        // Choosing "Disable" sets FLAG_KEEP_SCREEN_ON on the window, including in a reopened
        // activity; choosing "Enable" clears the flag.
        choose(tapRow(6), 0);
        assertEquals("Disable", row(main, 6));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivity again = reopen();
        assertEquals("Disable", row(again, 6));
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        choose(tapRow(6), 1);
        assertEquals("Enable", row(main, 6));
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void rowsDoNotReactWhileTheGatewayRuns() {
        // While the activity is in the running state, tapping a row opens no dialog.
        main.setRunningState(true);
        assertSame(null, tapRow(1));
        main.setRunningState(false);
        assertNotSame(null, tapRow(1));
    }

    private static AllowedCallsignActivity openList(MainActivity main) {
        Host.run(250);
        ((ListView) main.findViewById(ResIds.lv_setting)).performItemClick(null, 5, 5);
        return (AllowedCallsignActivity) Host.launchStartedActivity();
    }

    private static void add(AllowedCallsignActivity list, String callsign) {
        Host.run(250);
        list.addButton.performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), callsign);
    }

    @Test
    public void allowedCallsignListAddsChecksDeletesAndIsKept() {
        AllowedCallsignActivity list = openList(main);
        // Upper-casing makes the first two entries the same, so they count once; with the entry
        // that has a suffix, the list holds 2.
        add(list, "ja1yaa");
        add(list, "JA1YAA");
        add(list, "7M4 B");
        assertEquals(2, list.listView.getCount());
        assertEquals("JA1YAA", list.adjacency.getItem(0));

        // An entry with a hyphen brings up ALLOWED_CALLSIGN_INCORRECT and is not added.
        add(list, "ja-1");
        assertTrue(alertShows(list.getString(R.string.ALLOWED_CALLSIGN_INCORRECT)));
        assertEquals(2, list.listView.getCount());

        Host.run(250);
        // Clicking an entry opens a dialog whose negative button deletes it, leaving one entry.
        list.listView.performItemClick(null, 1, 1);
        Host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.step();
        assertEquals(1, list.listView.getCount());

        // The back key finishes the list. Reopening it shows that the deletion was stored and the
        // upper-cased entry remains.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        AllowedCallsignActivity reopened = openList(main);
        assertEquals(1, reopened.listView.getCount());
        assertEquals("JA1YAA", reopened.adjacency.getItem(0));
    }

    @Test
    public void allowedCallsignListStopsAddingAtThirty() {
        AllowedCallsignActivity list = openList(main);
        // Thirty distinct entries fill the list; after the last one, the add button is disabled.
        for (int i = 0; i < 30; i++) {
            add(list, "CALL" + i);
        }
        // One more step runs any update still queued after the last add.
        Host.step();
        assertEquals(30, list.listView.getCount());
        assertFalse(list.addButton.isEnabled());
    }
}
