/*
 * Ends in MainActivity whichever button is pressed: each handler starts it with an explicit intent
 * and then finishes, so the popup does not stay on the back stack.
 */
package jp.co.brisarix.rs_ms3a.approot;

import app.util.ExecutorUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.brisarix.rs_ms3a.R;

/**
 * Asks whether to end the service. Both buttons open MainActivity and close this popup; only the
 * first button calls ExecutorUtils.shutdown() first.
 */
public class PopupActivity extends Activity {
    /**
     * Alias for the activity, because inside the anonymous listeners this refers to the listener,
     * and the Intent needs a Context.
     */
    public final PopupActivity self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        Button btnServiceEnd1 = (Button) findViewById(R.id.btn_serviceend_yes);
        Button btnServiceEnd2 = (Button) findViewById(R.id.btn_serviceend_no);
        btnServiceEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shutdown runs before MainActivity is started, so the new screen opens only after
                // this call returns.
                ExecutorUtils.shutdown();
                Intent intent = new Intent(self, MainActivity.class);
                PopupActivity.this.startActivity(intent);
                PopupActivity.this.finish();
            }
        });
        btnServiceEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(self, MainActivity.class);
                PopupActivity.this.startActivity(intent);
                PopupActivity.this.finish();
            }
        });
    }
}
