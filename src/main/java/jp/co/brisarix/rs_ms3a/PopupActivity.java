/*
 * Shows a two-button prompt. Yes calls ErrorReporter.report() first. Either button then opens
 * MainActivity and finishes this popup, so back does not return to it.
 */
package jp.co.brisarix.rs_ms3a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import jp.co.brisarix.rs_ms3a.util.ErrorReporter;

/**
 * Activityポップアップ
 */
public class PopupActivity extends Activity {
	/**
	 * Lets the anonymous listeners refer to the activity without writing PopupActivity.this.
	 */
	private final PopupActivity activity = this;
	private Button yesButton;
	private Button noButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);

		yesButton = (Button) findViewById(R.id.btn_serviceend_yes);
		noButton = (Button) findViewById(R.id.btn_serviceend_no);
		
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Runs on the UI thread before navigation, so MainActivity starts only after
				// report returns.
				ErrorReporter.report();
				// mainActivityへ戻る

				Intent mainIntent = new Intent(activity, MainActivity.class);
				
				startActivity(mainIntent);

				activity.finish();
			}
		});
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// メイン画面に戻るよ
				Intent mainIntent = new Intent(activity, MainActivity.class);
				startActivity(mainIntent);
				activity.finish();
			}
		});
	}
}
