/*
 * Edits the list of callsigns allowed to connect. The list is seeded from the "SIZE" and
 * "CS00".."CS99" intent extras, grows through a validated add dialog and shrinks by tapping an
 * entry to delete it. Back sends the current list out in a broadcast and finishes. The add button
 * is disabled at 30 entries, and the bottom divider shows only while the list is non-empty.
 */
package jp.co.brisarix.rs_ms3a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 接続許可コールサイン
 */
public class AllowedCallsignActivity extends Activity {
	private ArrayAdapter<String> adapter;
	private ListView callsignList;
	private View bottomLine;
	private ArrayList<String> str_list;
	private Button addButton;
	//メインスレッド上でキューにイベントを保持するためにハンドラーを持つ
	private final Handler handler = new Handler();
	/**
	 * Shared by the add button and list taps: any tap within 200 ms of the previous accepted tap
	 * is ignored.
	 */
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setTitle(getString(R.string.Allowed_Callsign_List));
		setContentView(R.layout.activity_allowedcallsign);
		str_list = new ArrayList<String>();
		Intent intent = getIntent();
		// A missing "SIZE" extra gives 0 and an empty list. Keys are zero-padded to two digits,
		// e.g. i = 3 reads "CS03".
		int size = intent.getIntExtra("SIZE", 0);
		str_list.clear();
		for (int i = 0; i < size; i++) {
			str_list.add(intent.getStringExtra(String.format(Locale.US,"CS%02d", i)));
		}
		callsignList = (ListView) findViewById(R.id.lv_callsign);
		bottomLine = (View) findViewById(R.id.line_bottom);
		addButton = (Button) findViewById(R.id.btn_add);
		// The adapter wraps str_list itself, so adapter.add and remove change that list.
		adapter = new ArrayAdapter<String>(this, R.layout.item_callsign,
				str_list);
		callsignList.setAdapter(adapter);
		if (callsignList.getCount() > 0) {
			setViewVisible(bottomLine, true);
		} else {
			setViewVisible(bottomLine, false);
		}
		// 30 is the cap; the same check is repeated after every add and delete.
		if (callsignList.getCount() >= 30) {
			setButtonEnabled(addButton, false);
		} else {
			setButtonEnabled(addButton, true);
		}
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ((System.currentTimeMillis() - lastClickTime) < 200) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				final EditText input = new EditText(
						AllowedCallsignActivity.this);
				// LengthFilter stops typing past 8 characters, matching the length check in the OK
				// handler.
				input.setFilters(new InputFilter[] { new LengthFilter(8) });
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setMaxLines(1);
				// Checked again at tap time because the button's enabled state is updated through
				// a posted runnable and can lag.
				if (callsignList.getCount() >= 30) {
					return;
				}
				// The positive slot carries the cancel label with no listener. The negative slot
				// carries OK and performs the add.
				new AlertDialog.Builder(AllowedCallsignActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(
								AllowedCallsignActivity.this
										.getString(R.string.Allowed_Callsign))
						.setMessage(
								AllowedCallsignActivity.this
										.getString(R.string.callsign))
						.setView(input)
						.setPositiveButton(
								AllowedCallsignActivity.this
										.getString(R.string.cancel), null)
						.setNegativeButton(
								AllowedCallsignActivity.this
										.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Uppercase then trim, e.g. " ja1abc " becomes "JA1ABC".
										// Only A-Z, 0-9 and inner spaces pass, so "JA1 AB" is
										// accepted and "JA1-AB" is rejected. Non-ASCII characters
										// encode to bytes outside these ranges and fail.
										String callsign_str = input.getText()
												.toString().toUpperCase(Locale.US).trim();
										boolean ret = true;
										if (callsign_str.length() == 0)
											ret = false;
										else if (callsign_str.length() > 8) {
											ret = false;
										} else {
											byte buff[] = callsign_str
													.getBytes();
											for (int i = 0; i < buff.length; i++) {
												if ((buff[i] >= 'A' && buff[i] <= 'Z')
														|| (buff[i] >= '0' && buff[i] <= '9')
														|| buff[i] == ' ') {
													continue;
												} else {
													ret = false;
													break;
												}
											}
										}
										if (!ret) {
											new AlertDialog.Builder(
													AllowedCallsignActivity.this)
													.setIcon(
															android.R.drawable.ic_dialog_alert)
													.setTitle(
															AllowedCallsignActivity.this
																	.getString(R.string.error))
													.setMessage(
															AllowedCallsignActivity.this
																	.getString(R.string.ALLOWED_CALLSIGN_INCORRECT))
													.setPositiveButton(
															AllowedCallsignActivity.this
																	.getString(R.string.ok),
															null).show();
											return;
										}
										// A duplicate is dropped silently with no error dialog.
										if (adapter
												.getPosition(callsign_str) == -1) {
											adapter.add(callsign_str);
										}
										// Only ever turns the divider on, since an add cannot
										// empty the list.
										if (callsignList.getCount() > 0) {
											setViewVisible(bottomLine, true);
										}
										if (callsignList.getCount() >= 30) {
											setButtonEnabled(addButton, false);
										} else {
											setButtonEnabled(addButton, true);
										}
									}
								}).show();
			}
		});
		callsignList.setOnItemClickListener(new OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ((System.currentTimeMillis() - lastClickTime) < 200) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				// parent is callsignList, so listAdapter is the same adapter created in onCreate.
				final ListView listView = (ListView) parent;
				final String item = (String) listView
						.getItemAtPosition(position);
				final ArrayAdapter<String> listAdapter = (ArrayAdapter<String>) listView
						.getAdapter();
				new AlertDialog.Builder(AllowedCallsignActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(item)
						.setMessage(
								AllowedCallsignActivity.this
										.getString(R.string.Allowed_Callsign)
										+ "\n" + item)
						.setPositiveButton(
								AllowedCallsignActivity.this
										.getString(R.string.cancel), null)
						.setNegativeButton(
								AllowedCallsignActivity.this
										.getString(R.string.delete),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog,
											int whichButton) {
										// remove drops the first entry equal to item.
										listAdapter.remove(item);
										// Only ever hides the divider, since a delete cannot make
										// the list non-empty.
										if (callsignList.getCount() == 0) {
											setViewVisible(bottomLine, false);
										}
										if (callsignList.getCount() >= 30) {
											setButtonEnabled(addButton, false);
										} else {
											setButtonEnabled(addButton, true);
										}
									}
								}).show();
			}
		});
	}

	/**
	 * Posting defers the change to a later main-loop pass, so it is not visible right after this
	 * call returns.
	 */
	private void setViewVisible(View view, boolean visible) {
		final View view_ = view;
		final boolean visible_ = visible;
		handler.post(new Runnable() {
			public final void run() {
				view_.setVisibility(visible_ ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void setButtonEnabled(Button button, boolean enable) {
		final Button button_ = button;
		final boolean enable_ = enable;
		handler.post(new Runnable() {
			public final void run() {
				button_.setEnabled(enable_);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(
					"jp.co.brisarix.rs_ms3a.broadcast.main.write.back.allowed.callsign");
			// Count goes under "MSG_INT1" and entries under "MSG_STR00", "MSG_STR01"... in display
			// order, e.g. two entries give MSG_STR00 and MSG_STR01.
			intent.putExtra("MSG_INT1", adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				intent.putExtra(String.format(Locale.US, "MSG_STR%02d", i),
						adapter.getItem(i));
			}
			getBaseContext().sendBroadcast(intent);
			finish();
			// Returning true consumes the back key so the default handling does not also run.
			return true;
		}
		// Keys other than back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
