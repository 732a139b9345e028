/*
 * Shows the splash layout without a title bar, then after a 1500 ms delay on the main thread opens
 * MainActivity and finishes itself.
 */
package jp.co.brisarix.rs_ms3a.approot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import jp.co.brisarix.rs_ms3a.R;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_splash);
        // 1500msec後にスプラッシュ画面終了
        new Handler().postDelayed(new StartMainRunnable(), (long) 1500);
    }

    public class StartMainRunnable implements Runnable {
        @Override
        public void run() {
            // スプラッシュ画面終了後にMainActivityを起動
            Intent intent = new Intent(SplashActivity.this.getApplication(), MainActivity.class);
            startActivity(intent);
            // Finishing keeps the splash screen off the back stack.
            finish();
        }
    }
}
