/*
 * Screen for editing a list of up to 30 callsigns. It loads them from AllowList into an
 * ArrayAdapter on a ListView, adds entries through a text dialog, removes them when a row is
 * tapped, and writes all 30 slots back when the back key is pressed. The adapter is the working
 * copy that every handler reads and changes. After each change the divider line is shown when the
 * list has entries and the add button is enabled below 30 entries, with these view updates posted
 * to a Handler instead of applied inline.
 */
package jp.co.brisarix.rs_ms3a.approot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.notification.AllowList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.brisarix.rs_ms3a.R;

public class AllowedCallsignActivity extends Activity {
    public ListView listView;

    // Accepts 1 to 8 characters of A-Z, 0-9 or space
    public static boolean isValidCallsign(AllowedCallsignActivity activity, String callsign) {
        // A null activity throws before any check, and a null callsign throws at length().
        if (activity == null) {
            throw new NullPointerException();
        }
        if (callsign.length() == 0 || callsign.length() > 8) {
            return false;
        }
        // Each byte of the default-charset encoding must be 'A'-'Z' (65-90), '0'-'9' (48-57) or a
        // space, so any lowercase or non-ASCII character fails: "JA1ABC" passes, while "ja1abc"
        // fails on byte 106.
        for (byte b : callsign.getBytes()) {
            if (((b < 65 || b > 90) && (b < 48 || b > 57)) && ((char) b) != ' ') {
                return false;
            }
        }
        return true;
    }

    public ArrayAdapter<String> adjacency;
    public View bottomLine;
    public Button addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.setTitle(getString(R.string.Allowed_Callsign_List));
        this.setContentView(R.layout.activity_allowedcallsign);

        List<String> callsignList = AllowList.instance.getCallSigns();

        this.listView = (ListView) findViewById(R.id.lv_callsign);
        this.bottomLine = findViewById(R.id.line_bottom);
        this.addButton = (Button) findViewById(R.id.btn_add);

        // With no field id given, each row of the item_callsign layout must be a TextView.
        this.adjacency = new ArrayAdapter<String>(this, R.layout.item_callsign, callsignList);
        this.listView.setAdapter(adjacency);

        // 追加ボタン,ラインの動的変更
        if (listView.getCount() > 0) {
            setViewVisible(bottomLine, true);
        } else {
            setViewVisible(bottomLine, false);
        }
        // 30 is the cap, matching the 30 slots written back in onKeyDown.
        if (listView.getCount() >= 30) {
            setButtonEnabled(addButton, false);
        } else {
            setButtonEnabled(addButton, true);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within 200 ms of the last accepted tap is dropped, and the add button and
                // list rows share that timestamp, so a double tap opens only one dialog.
                if (System.currentTimeMillis() - lastClickTime < 200L) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                final EditText input = new EditText(AllowedCallsignActivity.this);
                // The length filter stops typing past 8 characters, the same limit isValidCallsign
                // enforces.
                input.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(8)
                });
                // 1 is InputType.TYPE_CLASS_TEXT.
                input.setInputType(1);
                input.setMaxLines(1);

                // Second guard on the 30-entry cap: when the list is full, no dialog opens.
                if (listView.getCount() >= 30) {
                    return;
                }
                AlertDialog inputDialog = new AlertDialog.Builder(
                        AllowedCallsignActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.Allowed_Callsign))
                        .setMessage(getString(R.string.callsign)) // 設定 view
                        .setView(input)
                        .setPositiveButton(getString(R.string.cancel), null)
                        // OK ボタンの設定
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uppercasing in Locale.US and trimming before validation turns "
                                // ja1abc " into "JA1ABC"; inner spaces are kept and allowed.
                                String callsign = input.getText().toString().toUpperCase(Locale.US).trim();
                                // ホワイトスペースのみクライアントで除去
                                if (!isValidCallsign(AllowedCallsignActivity.this, callsign)) {
                                    String errorMessage = getString(R.string.ALLOWED_CALLSIGN_INCORRECT);
                                    AlertDialog failuredialog = new AlertDialog.Builder(
                                            AllowedCallsignActivity.this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(getString(R.string.error))
                                            .setMessage(errorMessage)
                                            .setPositiveButton(getString(R.string.ok), null).show();
                                    return;
                                }
                                // getPosition returns -1 when the callsign is absent, so a
                                // duplicate is skipped silently and the dialog closes without an
                                // error.
                                int pos = adjacency.getPosition(callsign);
                                if (pos == -1) {
                                    adjacency.add(callsign);
                                }
                                // 追加ボタン,ラインの動的変更
                                if (listView.getCount() > 0) {
                                    setViewVisible(bottomLine, true);
                                }
                                // Example: the 30th add brings the count to 30, so the add button
                                // is disabled.
                                if (listView.getCount() >= 30) {
                                    setButtonEnabled(addButton, false);
                                } else {
                                    setButtonEnabled(addButton, true);
                                }
                            }
                        })
                        .show();
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (System.currentTimeMillis() - lastClickTime < 200L) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // The row's value and adapter are read from the clicked parent, not from the
                // fields.
                ListView listView = (ListView)parent;
                final String callsign = (String)listView.getItemAtPosition(position);
                final ArrayAdapter callsignAdapter = (ArrayAdapter)listView.getAdapter();

                new AlertDialog.Builder(AllowedCallsignActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(callsign)
                        .setMessage(getString(R.string.Allowed_Callsign) + "\n" + callsign)
                        .setPositiveButton(getString(R.string.cancel), null)
                        .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // remove deletes the first equal entry, and entries are unique
                                // because the add path skips duplicates.
                                callsignAdapter.remove(callsign);
                                if (AllowedCallsignActivity.this.listView.getCount() == 0) {
                                    setViewVisible(bottomLine, false);
                                }
                                // After a removal the count is below the cap, so this branch
                                // re-enables the add button.
                                if (AllowedCallsignActivity.this.listView.getCount() >= 30) {
                                    setButtonEnabled(addButton, false);
                                } else {
                                    setButtonEnabled(addButton, true);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public long lastClickTime = 0L;

    /**
     * Created with the activity on the main thread, so posted runnables run there in posting
     * order, after the current handler returns.
     */
    public final Handler handler = new Handler();

    public class ViewVisibilityRunnable implements Runnable {
        public final View view;
        public final boolean visible;

        public ViewVisibilityRunnable(boolean visible, View v) {
            this.visible = visible;
            this.view = v;
        }

        @Override
        public void run() {
            // GONE also frees the line's layout space, unlike INVISIBLE.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The visibility is not set here but posted, so the change appears on a later pass of the
     * message loop.
     */
    public final void setViewVisible(View v, boolean visible) {
        handler.post(new ViewVisibilityRunnable(visible, v));
    }

    public class ButtonEnabledRunnable implements Runnable {
        public final Button button;
        public final boolean enabled;

        public ButtonEnabledRunnable(Button button, boolean enabled) {
            this.button = button;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            button.setEnabled(enabled);
        }
    }

    public final void setButtonEnabled(Button button, boolean enabled) {
        handler.post(new ButtonEnabledRunnable(button, enabled));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back writes the list and is consumed; every other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ArrayList<String> list = new ArrayList<String>();
                // Snapshot of the adapter in display order; each slot index follows the list
                // position.
                for (int i = 0; i < adjacency.getCount(); i++) {
                    list.add(adjacency.getItem(i));
                }
                // Writes all 30 slots, 0 to 29: positions with an entry get that callsign and the
                // rest get an empty string. With 3 entries, slots 3 through 29 are blanked, so
                // removed callsigns do not remain.
                for (int i = 0; i <= 29; i++) {
                    if (i < list.size()) {
                        String item = list.get(i);
                        AllowList.AllowCallSignList.setCallSign(list.get(i), i);
                    } else {
                        AllowList.AllowCallSignList.setCallSign("", i);
                    }
                }
                // Finishing here and returning true means the default back handling never runs.
                this.finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
