/*
 * Shows a title-less splash layout, then after 1000 ms starts MainActivity and finishes itself so
 * back skips the splash.
 */
package jp.co.brisarix.rs_ms3a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		Handler handler = new Handler();
		// A Handler on the main thread, so MainStarter runs there one second later.
		handler.postDelayed(new MainStarter(), 1000);
	}

	final class MainStarter implements Runnable {
		public final void run() {
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
