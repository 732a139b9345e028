/*
 * Drives the gateway's settings screen: settings are loaded from a private preferences file into
 * fields and shown as a title/comment list. Tapping a row opens a dialog whose OK handler updates
 * the field, replaces that row and saves every setting again. Starting works on worker threads:
 * the server address is looked up with a timeout, the saved call sign is validated, any running
 * service is stopped, and a new service is started and bound. The bound service's callback rereads
 * the same preferences, checks them and launches the service's worker tasks. The enabled state of
 * the start button is the only record of whether the gateway is active, and the settings list is
 * locked while it is.
 */
package jp.co.brisarix.rs_ms3a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.brisarix.library.service.GateWayService;
import jp.co.brisarix.library.service.ServiceCallback;
import jp.co.brisarix.library.service.ServiceManager;
import jp.co.brisarix.library.util.ErrorMessageTask;
import jp.co.brisarix.library.util.MessageDialogTask;
import jp.co.brisarix.library.util.NamedThreadFactory;
import jp.co.brisarix.library.util.StringUtils;
import jp.co.brisarix.rs_ms3a.app.ProgressDialogHolder;
import jp.co.brisarix.rs_ms3a.broadcast.ErrorReporter;
import jp.co.brisarix.rs_ms3a.broadcast.StatusReceiver;

/**
 * 設定画面.
 */
public class MainActivity extends Activity {
    /** 設定項目一覧. */
    enum SettingItem implements jp.co.brisarix.library.lookup.Identifiable {
        /** 管理サーバ. */
        MANAGEMENT_SERVER_ADDRESS(0),
        /** ゲートウェイコールサイン. */
        GATEWAY_CALL_SIGN(1),
        /** GWタイプ. */
        GATEWAY_TYPE(2),
        /** ホールパンチングの許可. */
        ALLOWED_HOLE_PUNCHING(3),
        /** コールサインのチェックの有効化. */
        ALLOWED_CALL_SIGN(4),
        /** 許可するコールサイン一覧. */
        ALLOWED_CALL_SIGN_LIST(5),
        /** 画面自動OFF. */
        DISPLAY_AUTO_OFF(6);

        /** ID高速Lookup. */
        private static final jp.co.brisarix.library.lookup.IdLookup<MainActivity.SettingItem> lookup = new jp.co.brisarix.library.lookup.IdLookup<MainActivity.SettingItem>(MainActivity.SettingItem
                .values());
        /** ID. */
        final int id;

        /**
         * コンストラクタ.
         * @param  id id
         */
        private SettingItem(final int id) {
            // Each id is also the row position in the settings list and the index into
            // settingItems, so the ids have to stay 0 to 6 in declaration order with no gaps.
            this.id = id;
        }

        /**
         * ID から Enum を取得する.
         * @param  id id
         * @return 取得された設定項目.
         */
        @SuppressWarnings("unused")
        public static SettingItem fromId(final int id) {
            // Resolves a list position back to its item through the prebuilt lookup table; both
            // the row click handler and the initial list build in onCreate switch on the result.
            return lookup.get(id);
        }

        @Override
        public final int getId() {
            return id;
        }
    }

    /** 空文字列. */
    private static final String EMPTY = "";

    /** 管理サーバアドレス. */
    private String managementServerAddress;
    /** ゲートウェイコールサイン. */
    private String gatewayCallSign;
    /** ゲートウェイタイプ. (1:JP/2:GLOBAL). */
    private int gatewayType;

    /** ホールパンチングの許可. */
    private boolean holePunching;
    /** コールサインのチェックの有効化. */
    private boolean allowCallSign;
    /** 画面を自動OFFにするかどうか. */
    private boolean powerSave;

    /** 開始ボタン. */
    private ImageButton startButton;
    /** 終了ボタン. */
    private ImageButton stopButton;
    /** 開始ボタン表示. */
    private TextView startLabel;
    /** 終了ボタン表示. */
    private TextView stopLabel;
    /** ステータス表示Text. */
    TextView statusText;

    /** 設定画面のアダプタ. */
    private SimpleAdapter settingsAdapter;
    /** 選択ダイアログの選択値. */
    private int dialogChoice;

    /** 一時利用コールサイン. */
    private String tempCallSign;

    /** ハンドラ. */
    public final Handler handler = new Handler();

    /** サービスから受信するメッセージの受信クラス. */
    private StatusReceiver statusReceiver = null;

    /** プログレスダイアログ. */
    private ProgressDialogHolder progressDialog = null;

    /** 許可するコールサイン一覧. */
    public final List<String> allowedCallSigns = new ArrayList<String>();

    /** 設定項目. */
    private final ArrayList<Map<String, String>> settingItems = new ArrayList<Map<String, String>>();

    /** 最終クリック時刻. */
    private long lastClickTime = 0L;

    /** サービス接続時のコールバック. */
    ServiceCallback serviceCallback = new ServiceCallback() {
        // Runs once the service is bound. Settings are copied from the preferences file, not from
        // this activity's fields, so only values already written by saveSettings reach the
        // service. A service of another type, an empty server address (code 101) or an empty
        // gateway call sign (code 102) leaves started false and puts the screen back to stopped.
        @Override
        public final void onConnected() {
            boolean started;
            if (ServiceManager.getInstance().service instanceof GateWayService) {
                final GateWayService service = (GateWayService) ServiceManager.getInstance().service;
                // 設定値をサービスへ反映.
                final SharedPreferences settings = service.getSharedPreferences("rsma3a.setting", Context.MODE_PRIVATE);
                service.managementServerAddress = settings.getString("MS", "trust.d-star.info");
                service.gatewayCallSign = settings.getString("CS", "");
                service.gatewayType = settings.getInt("GW", 1);
                service.holePunching = settings.getBoolean("HOLE_PUNCHING", false);
                service.allowCallSign = settings.getBoolean("ALLOWCALLSIGN", false);
                // Cleared first so a restart on a reused service instance does not append the list
                // twice; empty slots are skipped, so e.g. slots 00 and 03 filled out of 30 give a
                // two-entry list.
                service.allowedCallSigns.clear();
                for (int i = 0; i < 30; i++) {
                    service.allowCallSign = settings.getBoolean("ALLOWCALLSIGN", false);
                    // Slot keys are the flag key plus a two-digit index formatted with Locale.US,
                    // e.g. index 7 gives suffix 07; the fixed locale keeps the digits ASCII
                    // whatever the device locale is.
                    final String callSign = settings.getString("ALLOWCALLSIGN" + String.format(Locale.US, "%02d", i), "");
                    if (!StringUtils.isEmpty(callSign)) {
                        service.allowedCallSigns.add(callSign);
                    }
                }
                // The address is checked first and the started guard on the next test stops a
                // second report, so with both values empty only code 101 is reported.
                if (service.managementServerAddress.equals("")) {
                    ErrorReporter.report(R.string.SERVICE_START_FAILED, 101);
                    ErrorReporter.finish();
                    started = false;
                } else {
                    started = true;
                }
                if (started && service.gatewayCallSign.equals("")) {
                    ErrorReporter.report(R.string.SERVICE_START_FAILED, 102);
                    ErrorReporter.finish();
                    started = false;
                }
                if (started) {
                    // "DONOTLOG" が登録されている場合はログを無効にする.
                    for (int i = 0; i < service.allowedCallSigns.size(); i++) {
                        if (service.allowedCallSigns.get(i).equals("DONOTLOG")) {
                            service.logEnabled = false;
                        }
                    }
                    service.startTime = System.currentTimeMillis();
                    service.connectionState = 1;
                    service.linkState = 1;
                    // The periodic runnable is queued on the service's own handler on every
                    // successful start, even when the executor below is kept.
                    service.handler.post(service.periodicRunnable);
                    // Worker tasks are created only when there is no executor or the old one was
                    // shut down, so connecting while the old tasks still run keeps them instead of
                    // starting a second set.
                    if (service.executor == null || service.executor.isShutdown()) {
                        // Core size 5 gives each of the five tasks its own thread; with an
                        // unbounded LinkedBlockingQueue the pool never grows past its core size,
                        // so the maximum of 10 is not reached and any extra task waits in the
                        // queue.
                        service.executor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("GWS"));
                        // Each task receives the service as its shared state and is also kept in a
                        // service field after being submitted.
                        service.managementServerTask = new ManagementServerTask(service);
                        service.executor.execute(service.managementServerTask);
                        service.rigReceiveTask = new RigReceiveTask(service);
                        service.executor.execute(service.rigReceiveTask);
                        service.gatewayReceiveTask = new GatewayReceiveTask(service);
                        service.executor.execute(service.gatewayReceiveTask);
                        service.gatewaySendTask = new GatewaySendTask(service);
                        service.executor.execute(service.gatewaySendTask);
                        service.statusTask = new StatusTask(service);
                        service.executor.execute(service.statusTask);
                        new StringBuilder("タスク生成・登録完了 : 残タスク = ")
                                .append(service.executor.getTaskCount() - service.executor.getCompletedTaskCount())
                                .append("、プール内の現在のスレッド数 = ")
                                .append(service.executor.getPoolSize())
                                .append("、アクティブスレッド数 = ")
                                .append(service.executor.getActiveCount());
                    }
                    // The packet processor and queue are replaced on every successful start,
                    // including when the executor and its tasks were kept.
                    service.packetProcessor = new PacketProcessor(service);
                    service.packetQueue = new PacketQueue();
                }
            } else {
                started = false;
            }
            // Only the failure paths change the buttons here; the success path leaves the screen
            // state as it was.
            if (!started) {
                setActive(false);
            }
        }

        @Override
        public final void onDisconnected() {
            // Losing the binding puts the screen back to stopped, which re-enables the start
            // button and unlocks the settings list.
            setActive(false);
        }
    };

    /**
     * プログレスダイアログを表示する.
     */
    final void showProgress() {
        // The holder is created lazily and reused; only its dialog is replaced on each call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogHolder();
        }
        // Dialogs have to be built and shown on the UI thread, and this method is called from
        // worker threads such as checkAddress and the service start thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Whatever dialog the holder still has is dismissed first, so back-to-back calls
                // leave a single progress dialog on screen.
                progressDialog.dismiss();

                progressDialog.dialog = new Dialog(MainActivity.this);
                progressDialog.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.dialog.setContentView(R.layout.my_progress_bar);
                // Not cancelable, so the user cannot close it during a lookup or a service
                // restart; it goes away through hideProgress or the next showProgress.
                progressDialog.dialog.setCancelable(false);
                progressDialog.dialog.show();
            }
        });
    }

    /**
     * プログレスダイアログを非表示にする.
     */
    final void hideProgress() {
        // Does nothing if showProgress was never called, because the holder is only created there.
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * メッセージ表示要請.
     * @param resource メッセージ
     */
    public final void showMessage(final String resource) {
        // A Handler built with no arguments binds to the calling thread's looper, so this needs a
        // thread with a looper; the worker-thread callers wrap it in runOnUiThread for that
        // reason.
        new Handler().post(new MessageDialogTask(this, resource));
    }

    /**
     * エラーメッセージ表示.
     * @param resourceIndex エラーリソースID.
     * @param mod           エラーコード.
     */
    public final void showErrorMessage(final int resourceIndex, final int mod) {
        new StringBuilder("ShowErrorMessage() : ").append(resourceIndex).append(" / ").append(mod);
        // The field handler runs on the UI thread, so the start thread may call this.
        this.handler.post(new ErrorMessageTask(this, resourceIndex, mod));
    }

    /**
     * ステータス表示.
     * @param    status                     ステータス.
     */
    public final void setStatusText(final String status) {
        // Posting through the UI-thread handler lets worker threads set the status; the text
        // changes when the post runs, not when this method returns.
        this.handler.post(new Runnable() {
            public void run() {
                statusText.setText(status);
            }
        });
    }

    /**
     * 作動状態チェック.
     * @return 現在の設定状態(true : 作動状態/false : 停止状態)
     */
    private boolean isActive() {
        // There is no separate active flag: a disabled start button means active, so anything that
        // enables the start button also changes what this returns.
        final boolean result = !startButton.isEnabled();
        new StringBuilder("GetActive() : ").append(result ? "動作状態" : "停止中状態");
        return result;
    }

    /**
     * 作動状態設定.
     * @param autoCheck true : 作動状態/false : 停止状態
     */
    public final void setActive(final boolean autoCheck) {
        // 直前と同じ場合は何もしない.
        final boolean before = isActive();
        new StringBuilder("SetActive() : Set = ").append(autoCheck).append(" / Now = ").append(before);
        // Nothing is touched when the requested state equals the current one, so repeated calls
        // such as setActive(false) from both onConnected and onDisconnected have no further
        // effect.
        if (autoCheck != before) {
            if (autoCheck) {
                // 作動状態.
                startButton.setEnabled(false);
                startButton.setImageResource(R.drawable.start_disable);
                stopButton.setEnabled(true);
                stopButton.setImageResource(R.drawable.stop_enable);

                // Grey marks the label of the disabled button and orange the enabled one; the
                // stopped branch swaps the two.
                startLabel.setTextColor(Color.rgb(134, 134, 134));       // ディゲーブル色
                stopLabel.setTextColor(Color.rgb(243, 122, 5));          // イネーブル色
            } else {
                // 停止中状態(実行ボタン有効, 実行ボタン文字色, 実行ボタン画像, 終了ボタン無効, 終了ボタン文字色, 終了ボタン画像, ステータス文字列).
                startButton.setEnabled(true);
                startButton.setImageResource(R.drawable.start_enable);
                stopButton.setEnabled(false);
                stopButton.setImageResource(R.drawable.stop_disable);

                startLabel.setTextColor(Color.rgb(243, 122, 5));         // イネーブル色
                stopLabel.setTextColor(Color.rgb(134, 134, 134));        // ディゲーブル色

                // Only the change to stopped clears the status text; going active leaves it as it
                // was.
                setStatusText(getString(R.string.EMPTY));
            }
        }
    }

    /**
     * IPアドレスのチェック.
     * @param  address IPアドレス
     * @return true : 取得失敗(タイムアウト, 例外を含む)/false : 取得成功
     */
    private boolean checkAddress(final String address) {
        // Blocks its caller for up to 10 seconds, so both callers run it on worker threads; the
        // progress dialog is posted to the UI thread in the meantime.
        showProgress();
        final long startTime = System.currentTimeMillis();

        // Starts as true so that every path except a successful lookup returns true; the sense is
        // inverted, true meaning the address is not usable.
        boolean error = true;
        ExecutorService executor = null;

        try {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("MA"));
            // The lookup runs on its own single thread and get waits at most 10000 ms; only a
            // result of exactly 1 counts as success. Any other result shows the incorrect-address
            // message, and a timeout, interruption or task exception lands in the catch and shows
            // the same message.
            if (executor.submit(new AddressLookupTask(address)).get(10000L, TimeUnit.MILLISECONDS) == 1) {
                new StringBuilder("IPアドレス取得成功 : ").append(System.currentTimeMillis() - startTime).append("ms");
                error = false; // IPアドレス取得成功.
            } else {
                new StringBuilder("IPアドレス取得失敗 : ").append(System.currentTimeMillis() - startTime).append("ms");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessage(getString(R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT));
                    }
                });
            }
        } catch (Exception e) {
            new StringBuilder("IPアドレス取得失敗 - 例外処理 : ").append(System.currentTimeMillis() - startTime).append("ms");
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessage(getString(R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT));
                }
            });
        } finally {
            // Runs on every path, so the progress dialog is hidden however the lookup ended;
            // shutdown stops new work but does not interrupt a lookup that timed out, which may
            // keep running on its thread.
            hideProgress();
            if (executor != null) {
                executor.shutdown();
            }
        }
        return error;
    }

    /**
     * ブロードキャスト受信登録.
     */
    private void registerStatusReceiver() {
        // Guarded by the null check because both onCreate and onResume call this; without it every
        // resume would register another receiver instance.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver(this);
            final IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.write.back.allowed.callsign");
            filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.view.log");
            filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message");
            filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time");
            filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.display.update");
            // The receiver stays registered while the activity is paused; only onDestroy
            // unregisters it.
            registerReceiver(this.statusReceiver, filter);
        }
    }

    /**
     * Activity終了時処理.
     */
    @Override
    public void onDestroy() {
        // サービス停止
        ServiceManager.getInstance().stopService();
        // The service is stopped before the receiver is unregistered, and the field is cleared
        // after unregistering.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * 動作再開.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // While the receiver registered in onCreate is still held this call does nothing.
        this.registerStatusReceiver();
    }

    /**
     * 画面生成時処理.
     * @param savedInstanceState 最後に復帰した時に処理される状態のバンドル
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);  // アクションバーを有効にする
        this.setTitle(this.getString(R.string.app_name));      // タイトルの設定

        this.setContentView(R.layout.activity_main);

        // Defaults for missing keys: type 1 (JP per the field comment), hole punching and
        // call-sign checking off, and PS true, which setKeepScreenOn turns into automatic screen
        // off.
        final SharedPreferences settings = getSharedPreferences("rsma3a.setting", MODE_PRIVATE);
        // 設定値の読み込み.
        this.managementServerAddress = settings.getString("MS", "trust.d-star.info");
        this.gatewayCallSign = settings.getString("CS", "");
        this.gatewayType = settings.getInt("GW", 1);
        this.holePunching = settings.getBoolean("HOLE_PUNCHING", false); // ホールパンチングのデフォルトは不許可
        this.allowCallSign = settings.getBoolean("ALLOWCALLSIGN", false);

        // Loads up to 30 allowed call signs from slots 00 to 29 and skips empty ones, so gaps
        // between saved slots close up; tempCallSign only carries each slot's value through the
        // loop.
        this.allowedCallSigns.clear();
        for (int i = 0; i < 30; i++) {
            this.allowCallSign = settings.getBoolean("ALLOWCALLSIGN", false);
            this.tempCallSign = settings.getString("ALLOWCALLSIGN" + String.format(Locale.US, "%02d", i), "");
            if (!StringUtils.isEmpty(this.tempCallSign)) {
                this.allowedCallSigns.add(this.tempCallSign);
            }
        }

        // Has to run before the list is built below, because setKeepScreenOn is what sets
        // powerSave, which the DISPLAY_AUTO_OFF row reads.
        setKeepScreenOn(settings.getBoolean("PS", true));

        // サービスから受信するメッセージの受信設定.
        registerStatusReceiver();

        // 開始/終了ボタン生成と処理定義.
        this.startButton = (ImageButton) this.findViewById(R.id.btn_start);
        this.startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The 200 ms debounce is shared with the stop button and the list: a click
                        // less than 200 ms after the last accepted one is dropped without updating
                        // the time, e.g. accepted at 1000 ms, dropped at 1150, accepted at 1210.
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        // A worker thread is needed because checkAddress blocks for up to 10
                        // seconds. The address has to resolve before the saved call sign is
                        // validated, and only then is the service restarted.
                        new Thread(new Runnable() {
                            public void run() {
                                if (!checkAddress(managementServerAddress)) {
                                    // ゲートウェイコールサインのチェック.
                                    if (!isValidCallsign(MainActivity.this, gatewayCallSign)) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                showMessage(getString(R.string.GW_CALLSIGN_INCORRECT));
                                            }
                                        });
                                        return;
                                    }

                                    // サービス開始.
                                    startGatewayService(MainActivity.this);
                                }
                            }
                        }, "MainActivity (onCreate btn_start.setOnClickListener onClick").start();
                    }
                });
        this.stopButton = (ImageButton) this.findViewById(R.id.btn_stop);
        this.stopButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        // Only asks the manager to stop the service; nothing here changes the
                        // buttons.
                        ServiceManager.getInstance().stopService();
                    }
                });

        // ボタンのラベルmsg定義.
        this.startLabel = (TextView) this.findViewById(R.id.lbl_start);
        this.startLabel.setTypeface(Typeface.MONOSPACE);
        this.stopLabel = (TextView) this.findViewById(R.id.lbl_stop);
        this.stopLabel.setTypeface(Typeface.MONOSPACE);

        // ステータス表示定義.
        this.statusText = (TextView) this.findViewById(R.id.txt_status);
        this.statusText.setTypeface(Typeface.MONOSPACE);

        // 設定処理を定義.
        final ListView settingList = (ListView) this.findViewById(R.id.lv_setting);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            // リストがクリックされた場合に呼び出される.
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // 各パラメータは下記の意味.
                // parent    ・・・クリックされたAdapter(今回のはListView)
                // view      ・・・クリックされたView
                // position  ・・・クリックされたViewの位置
                // id        ・・・クリックされたViewの行ID

                if (isActive()) {
                    // 作動状態では設定値変更禁止
                    return;
                }
                // Settings can be changed only while stopped (tested just above), and then the
                // shared debounce applies; a click refused because the gateway is active does not
                // update lastClickTime.
                if (System.currentTimeMillis() - lastClickTime < 200) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // position doubles as the SettingItem id because the list was filled in id order;
                // any exception raised while a dialog is prepared is caught below, leaving the
                // list as it was.
                try {
                    switch (SettingItem.fromId(position)) // 設定項目
                    {
                        case MANAGEMENT_SERVER_ADDRESS: // 管理サーバアドレス
                        {
                            final EditText editText = new EditText(MainActivity.this);
                            // Input is capped at 64 characters on one line; the OK handler trims
                            // it before the lookup.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setMaxLines(1);
                            editText.setText(managementServerAddress);
                            // The OK label sits on the negative button, which carries the only
                            // listener; the positive button shows the cancel label and just closes
                            // the dialog.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.Management_Server_Address))
                                    .setMessage(getString(R.string.address))
                                    .setView(editText)
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    // アドレスのチェックは時間が掛かるため、別スレッドで行う
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            // 管理サーバアドレスの整合性チェックを行う
                                                            final String address = editText.getText().toString().trim();
                                                            if (!checkAddress(address)) {
                                                                managementServerAddress = address;

                                                                final Map<String, String> item = new HashMap<String, String>();
                                                                item.put("title", getString(R.string.Management_Server_Address));
                                                                item.put("comment", address);
                                                                // The list data behind the adapter is changed and
                                                                // announced on the UI thread, because this code runs
                                                                // on the worker thread.
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        settingItems.set(SettingItem.MANAGEMENT_SERVER_ADDRESS.id, item);
                                                                        settingsAdapter.notifyDataSetChanged();
                                                                    }
                                                                });
                                                                // Writes all settings, so the service's next
                                                                // onConnected reads the new address from the
                                                                // preferences file.
                                                                saveSettings();
                                                            }
                                                        }
                                                    }, "MainActivity(onCreate 管理サーバーアドレス AlertDialog OnClick)").start();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        case GATEWAY_CALL_SIGN: // ゲートウェイ・コールサイン
                        {                    // (AlertDialogの表示だけで抜ける)
                            final EditText editText = new EditText(MainActivity.this);
                            // Eight characters is the only length isValidCallsign accepts, so the
                            // filter caps input at that size; shorter entries still reach the
                            // check and fail it.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setMaxLines(1);
                            editText.setText(gatewayCallSign);
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.Gateway_Callsign))
                                    .setMessage(getString(R.string.callsign))
                                    .setView(editText)
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    // コールサインの整合性チェック
                                                    final String callsign = editText.getText().toString().toUpperCase(Locale.US).trim();
                                                    // This handler runs on the UI thread, so showMessage
                                                    // is called directly, unlike on the worker-thread
                                                    // paths; an invalid entry leaves the field and
                                                    // preferences untouched.
                                                    if (!isValidCallsign(MainActivity.this, callsign)) {
                                                        showMessage(getString(R.string.GW_CALLSIGN_INCORRECT));
                                                        return;
                                                    }
                                                    gatewayCallSign = callsign;

                                                    final Map<String, String> item = new HashMap<String, String>();
                                                    item.put("title", getString(R.string.Gateway_Callsign));
                                                    item.put("comment", callsign);
                                                    // Replaces the row at the item's id with a fresh
                                                    // title/comment map, which relies on settingItems
                                                    // holding exactly one map per item in id order.
                                                    settingItems.set(SettingItem.GATEWAY_CALL_SIGN.id, item);
                                                    settingsAdapter.notifyDataSetChanged();

                                                    saveSettings();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        case GATEWAY_TYPE:                        // ゲートウェイ・タイプ(Global/JP)
                        {                                         // (ListView一覧のサブDialog(選択肢)処理を行う)
                            // Index 0 is JP and index 1 is GLOBAL; the OK handler maps them to
                            // gatewayType 1 and 2.
                            final String[] singleChoiceItems = {  // 選択肢
                                    getString(R.string.jp),
                                    getString(R.string.global)
                            };
                            int defaultItem;                      // デフォルト
                            // dialogChoice is seeded with the preselected index so pressing OK
                            // without touching the radio buttons keeps that choice; a gatewayType
                            // other than 1 or 2 preselects JP.
                            if (gatewayType == 1) {
                                defaultItem = dialogChoice = 0;
                            } else if (gatewayType == 2) {
                                defaultItem = dialogChoice = 1;
                            } else {
                                defaultItem = dialogChoice = 0;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.GW_Type))
                                    .setSingleChoiceItems(
                                            singleChoiceItems, defaultItem,
                                            new DialogInterface.OnClickListener() {
                                                // Only records the tapped index; nothing is applied
                                                // until OK is pressed.
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialogChoice = which;
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    final Map<String, String> item = new HashMap<String, String>();
                                                    item.put("title", getString(R.string.GW_Type));
                                                    // Changing the type also rewrites the server
                                                    // address: JP restores the default server and GLOBAL
                                                    // empties it. After choosing GLOBAL an empty address
                                                    // is saved, which onConnected rejects with code 101;
                                                    // pressing OK on an already selected GLOBAL clears
                                                    // the address too.
                                                    if (dialogChoice == 0) {
                                                        gatewayType = 1;
                                                        managementServerAddress = "trust.d-star.info";
                                                        item.put("comment", getString(R.string.jp));
                                                    } else if (dialogChoice == 1) {
                                                        gatewayType = 2;
                                                        managementServerAddress = "";
                                                        item.put("comment", getString(R.string.global));
                                                    } else {
                                                        // 起こるはずがない処理(ラジオボタンなので)
                                                        // ただしなにかの原因でラジオボタンが選択されていない場合はJPを選択.
                                                        gatewayType = 1;
                                                        managementServerAddress = "trust.d-star.info";
                                                        item.put("comment", getString(R.string.jp));
                                                    }
                                                    settingItems.set(SettingItem.GATEWAY_TYPE.id, item);

                                                    final Map<String, String> item2 = new HashMap<String, String>();
                                                    item2.put("title", getString(R.string.Management_Server_Address));
                                                    item2.put("comment", managementServerAddress);
                                                    // Both the type row and the address row are replaced
                                                    // before a single notifyDataSetChanged, so the list
                                                    // shows them together.
                                                    settingItems.set(SettingItem.MANAGEMENT_SERVER_ADDRESS.id, item2);

                                                    settingsAdapter.notifyDataSetChanged();
                                                    saveSettings();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        case ALLOWED_HOLE_PUNCHING: // ホールパンチングの許可
                        {                          // (ListView一覧のサブDialog(選択肢)処理を行う)
                            final String[] singleChoiceItems = { // 選択肢
                                    getString(R.string.off),
                                    getString(R.string.on)
                            };
                            int defaultItem;                     // デフォルト
                            // Preselects off (0) or on (1) from the current flag and seeds
                            // dialogChoice to match, so OK without a tap keeps the value.
                            if (!holePunching) {
                                defaultItem = dialogChoice = 0;
                            } else {
                                defaultItem = dialogChoice = 1;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.Allowed_HolePunching))
                                    .setSingleChoiceItems(
                                            singleChoiceItems, defaultItem,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialogChoice = which;
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final Map<String, String> item = new HashMap<String, String>();
                                                    item.put("title", getString(R.string.Allowed_HolePunching));
                                                    if (dialogChoice == 0) {
                                                        holePunching = false;
                                                        item.put("comment", getString(R.string.off));
                                                    } else if (dialogChoice == 1) {
                                                        holePunching = true;
                                                        item.put("comment", getString(R.string.on));
                                                    } else {
                                                        // 起こるはずがない処理(ラジオボタンなので)
                                                        // ただしなにかの原因でラジオボタンが選択されていない場合はFalseを選択.
                                                        holePunching = false;
                                                        item.put("comment", getString(R.string.off));
                                                    }
                                                    settingItems.set(SettingItem.ALLOWED_HOLE_PUNCHING.id, item);
                                                    settingsAdapter.notifyDataSetChanged();

                                                    // Saved at once, so onConnected's reread picks up
                                                    // the new hole-punching flag on the next start.
                                                    saveSettings();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        case ALLOWED_CALL_SIGN: // コールサインのチェックの有効化
                        {                      // (ListView一覧のサブDialog(選択肢)処理を行う)
                            final String[] singleChoiceItems = {  // 選択肢
                                    getString(R.string.disable),
                                    getString(R.string.enable)
                            };
                            int defaultItem;                      // デフォルト
                            // Same pattern as above: index 0 disables and index 1 enables the
                            // call-sign check, and dialogChoice starts at the current value.
                            if (!allowCallSign) {
                                defaultItem = dialogChoice = 0;
                            } else {
                                defaultItem = dialogChoice = 1;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.Allowed_Callsign))
                                    .setSingleChoiceItems(
                                            singleChoiceItems, defaultItem,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialogChoice = which;
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    final Map<String, String> item = new HashMap<String, String>();
                                                    item.put("title", getString(R.string.Allowed_Callsign));
                                                    if (dialogChoice == 0) {
                                                        allowCallSign = false;
                                                        item.put("comment", getString(R.string.disable));
                                                    } else if (dialogChoice == 1) {
                                                        allowCallSign = true;
                                                        item.put("comment", getString(R.string.enable));
                                                    } else {
                                                        // 起こるはずがない処理(ラジオボタンなので)
                                                        allowCallSign = false;
                                                        item.put("comment", getString(R.string.disable));
                                                    }
                                                    settingItems.set(SettingItem.ALLOWED_CALL_SIGN.id, item);
                                                    settingsAdapter.notifyDataSetChanged();

                                                    saveSettings();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        case ALLOWED_CALL_SIGN_LIST: // 受信を許可するコールサイン
                        {
                            // The current list goes to the list screen as extras: SIZE holds the
                            // count and each entry sits under CS plus a two-digit index, e.g. the
                            // third entry under CS02.
                            final Intent callSignList = new Intent(MainActivity.this.getApplication(), AllowedCallsignActivity.class);
                            callSignList.putExtra("SIZE", allowedCallSigns.size());
                            for (int i = 0; i < allowedCallSigns.size(); i++) {
                                callSignList.putExtra(String.format(Locale.US, "CS%02d", i), allowedCallSigns.get(i));
                            }
                            startActivityForResult(callSignList, 6161);
                            break;
                        }
                        case DISPLAY_AUTO_OFF: // 画面自動OFF
                        {                      // (ListView一覧のサブDialog(選択肢)処理を行う)
                            final String[] singleChoiceItems = {  // 選択肢
                                    getString(R.string.disable),
                                    getString(R.string.enable)
                            };
                            int defaultItem;                      // デフォルト
                            // powerSave true preselects enable, meaning automatic screen off; the
                            // OK handler applies the choice through setKeepScreenOn, which updates
                            // both the window flag and powerSave.
                            if (!powerSave) {
                                defaultItem = dialogChoice = 0;
                            } else {
                                defaultItem = dialogChoice = 1;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.Display_Auto_Off))
                                    .setSingleChoiceItems(
                                            singleChoiceItems, defaultItem,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialogChoice = which;
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.cancel), null)
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    final Map<String, String> item = new HashMap<String, String>();
                                                    item.put("title", getString(R.string.Display_Auto_Off));
                                                    if (dialogChoice == 0) {
                                                        setKeepScreenOn(false);
                                                        item.put("comment", getString(R.string.disable));
                                                    } else if (dialogChoice == 1) {
                                                        setKeepScreenOn(true);
                                                        item.put("comment", getString(R.string.enable));
                                                    } else {
                                                        // 起こるはずがない処理(ラジオボタンなので)
                                                        setKeepScreenOn(false);
                                                        item.put("comment", getString(R.string.disable));
                                                    }
                                                    settingItems.set(SettingItem.DISPLAY_AUTO_OFF.id, item);
                                                    settingsAdapter.notifyDataSetChanged();

                                                    // PS is written from powerSave, which
                                                    // setKeepScreenOn has just updated.
                                                    saveSettings();
                                                }
                                            })
                                    .show();
                            break;
                        }
                        default:
                        	break;
                    }
                } catch (Exception e) {
                    // The message is read and discarded, so a failing row shows nothing to the
                    // user.
                    e.getMessage();
                }
            }
        });

        // 動作設定の初期表示文言設定.
        for (int i = 0; i < SettingItem.values().length; i++) {
            Map<String, String> item;
            switch (SettingItem.fromId(i)) // 設定項目
            {
                case MANAGEMENT_SERVER_ADDRESS: // 管理サーバアドレス.
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Management_Server_Address));
                    item.put("comment", this.managementServerAddress);
                    break;
                case GATEWAY_CALL_SIGN:       // ゲートウェイ・コールサイン名.
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Gateway_Callsign));
                    item.put("comment", this.gatewayCallSign);
                    break;
                case GATEWAY_TYPE:        // ゲートウェイ・タイプ(Global/JP).
                {
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.GW_Type));
                    // A gatewayType other than 1 or 2 shows the error string instead of a type
                    // name.
                    int value = R.string.error;
                    if (this.gatewayType == 1) {
                        value = R.string.jp;
                    } else if (this.gatewayType == 2) {
                        value = R.string.global;
                    }
                    item.put("comment", this.getString(value));
                    break;
                }
                case ALLOWED_HOLE_PUNCHING: // ホールパンチングの許可.
                {
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Allowed_HolePunching));
                    int value = R.string.off;
                    if (this.holePunching) {
                        value = R.string.on;
                    }
                    item.put("comment", this.getString(value));
                    break;
                }
                case ALLOWED_CALL_SIGN: // コールサインのチェックの有効化.
                {
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Allowed_Callsign));
                    String value = getString(R.string.disable);
                    if (this.allowCallSign) {
                        value = getString(R.string.enable);
                    }
                    item.put("comment", value);
                    break;
                }
                case ALLOWED_CALL_SIGN_LIST: // 受信を許可するコールサイン
                {
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Allowed_Callsign_List));
                    // The call-sign list row uses the EMPTY string resource as its comment rather
                    // than listing the call signs.
                    item.put("comment", getString(R.string.EMPTY));
                    break;
                }
                case DISPLAY_AUTO_OFF: // 画面自動OFF
                {
                    item = new HashMap<String, String>();
                    item.put("title", getString(R.string.Display_Auto_Off));
                    String value = getString(R.string.disable);
                    // Reads powerSave, which setKeepScreenOn set earlier in onCreate from the PS
                    // preference.
                    if (this.powerSave) {
                        value = getString(R.string.enable);
                    }
                    item.put("comment", value);
                    break;
                }
                default:
                    continue;
            }
            this.settingItems.add(item);
        }

        // GW 設定リスト作成用に項目をセット(title : Mapのtitleのキー、comment : Mapのcommentのキー)
        this.settingsAdapter = new SimpleAdapter(
                this,
                this.settingItems,
                R.layout.item_setting,
                new String[]{"title", "comment"},
                new int[]{R.id.title, R.id.comment}
        );
        // The adapter keeps using settingItems, so the later in-place set calls followed by
        // notifyDataSetChanged refresh the rows; the title and comment keys match those the
        // dialogs put in their maps.
        settingList.setAdapter(this.settingsAdapter);

        // Forces the active state first so that the stopped-state call below always runs its full
        // update, whatever enabled state the layout gave the start button; if the service is
        // running the screen stays active and the list locked.
        setActive(true);

        // サービスが動作していない場合は停止中状態に戻す.
        final ServiceManager manager = ServiceManager.getInstance();
        final Context applicationContext = getApplicationContext();
        // With no service instance the condition is true and the screen goes to stopped; otherwise
        // it asks whether that service's class in its package is running.
        if (manager.service != null
                ? !ServiceManager.isServiceRunning(applicationContext,
                new ComponentName(manager.service.getPackageName(), manager.service.getClass().getName())) : true) {
            setActive(false);
        }
    }

    /**
     * 設定の保存.
     */
    public final void saveSettings() {
        // 設定の永続化(プリファレンス保存)
        final SharedPreferences.Editor editor = this.getSharedPreferences("rsma3a.setting", MODE_PRIVATE).edit();
        // Every setting is written each time, so each dialog's OK saves the whole state, not just
        // its own key.
        editor.putString("MS", this.managementServerAddress);
        editor.putString("CS", this.gatewayCallSign);
        editor.putInt("GW", this.gatewayType);
        editor.putBoolean("HOLE_PUNCHING", this.holePunching);
        editor.putBoolean("ALLOWCALLSIGN", this.allowCallSign);
        // All 30 slots are written: list entries fill the first slots and the rest are overwritten
        // with EMPTY, so old entries beyond the list's size do not survive, and entries past the
        // 30th are not saved. E.g. a two-entry list fills slots 00 and 01 and overwrites 02 to 29.
        for (int i = 0; i < 30; i++) {
            if (i < this.allowedCallSigns.size()) {
                editor.putString("ALLOWCALLSIGN" + String.format(Locale.US, "%02d", i), this.allowedCallSigns.get(i));
            } else {
                editor.putString("ALLOWCALLSIGN" + String.format(Locale.US, "%02d", i), EMPTY);
            }
        }
        editor.putBoolean("PS", this.powerSave);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a read right after, such as onConnected's, sees the new values.
        editor.apply();
    }

    /**
     * 画面自動OFFの設定.
     * @param autoCheck true : 画面自動OFF有効/false : 画面を常時点灯
     */
    private void setKeepScreenOn(final boolean autoCheck) {
        // true selects automatic screen off, so the keep-screen-on flag is cleared; false sets it
        // and keeps the screen lit. powerSave mirrors the argument either way.
        if (autoCheck) {
            this.powerSave = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.powerSave = false;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * サービス開始処理.
     * @param  activity ベース画面
     */
    private static void startGatewayService(final MainActivity activity) {
        // Everything runs on a new thread because it can wait about six seconds; the activity is
        // passed in because the method is static.
        final Runnable startServiceThread = new Runnable() {
            public void run() {
                activity.showProgress();

                // 既存サービスの停止.
                ServiceManager.getInstance().stopService();
                long time = System.currentTimeMillis();

                boolean result = false;
                // Busy-waits without sleeping until the manager's running flag drops, for at most
                // 5000 ms; on timeout it reports code 101, forces running to false and sets result
                // so no new service is started.
                while (ServiceManager.getInstance().running) {
                    if ((System.currentTimeMillis() - time) > 5000) {
                        activity.showErrorMessage(R.string.SERVICE_START_FAILED, 101);
                        ServiceManager.getInstance().running = false;
                        result = true;
                        break;
                    }
                }

                try {
                    // A fixed one-second pause after the old service stops and before the new one
                    // starts; an interruption is reported as code 101 and also cancels the start.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                    activity.showErrorMessage(R.string.SERVICE_START_FAILED, 101);
                    result = true;
                }
                // The progress dialog is hidden before the start request, so it does not stay up
                // while waiting for the service connection.
                activity.hideProgress();

                // サービス開始.
                if (!result) {
                    // result true means failure, so this block runs only when the old service
                    // stopped in time and the pause completed.
                    final ServiceManager manager = ServiceManager.getInstance();
                    final ServiceCallback callback = activity.serviceCallback;
                    if (activity != null) {
                        // The callback, activity, service class and a fresh connection are stored
                        // on the manager before the service is started and bound.
                        manager.callback = callback;
                        manager.activity = activity;
                        manager.serviceClass = GateWayService.class;
                        manager.connection = manager.new Connection();
                        final Intent intent = new Intent(manager.activity.getApplicationContext(), GateWayService.class);
                        // On API 26 and later the service is started with startForegroundService,
                        // which requires it to call startForeground shortly afterwards; older
                        // versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            manager.activity.startForegroundService(intent);
                        } else {
                            manager.activity.startService(intent);
                        }
                        // running is set before binding; the bind flags are 0, so the bind does
                        // not create the service itself and attaches to the one started just
                        // above.
                        manager.running = true;
                        manager.activity.bindService(new Intent(manager.activity.getApplicationContext(), GateWayService.class),
                                manager.connection, 0);
                    }
                }
            }
        };
        new Thread(startServiceThread, "MainActivity(StartService)").start();
    }

    /**
     * コールサイン正当性チェック.
     * @param  activity MainActivity
     * @param  callsign コールサイン
     * @return true : 正当なコールサイン/false : 不正なコールサイン
     */
    static boolean isValidCallsign(final MainActivity activity, final String callsign) {
        // 8文字以外はNG.
        if (callsign.length() != 8) {
            // Checks run in order and the first failing rule rejects; e.g. a 6-character entry
            // stops here. Only gatewayType is read from the activity.
            return false;
        }
        // A-Z/0-9/空白以外の文字が含まれる場合はNG.
        final byte[] b = callsign.getBytes();
        // getBytes uses the platform default charset; characters outside ASCII become bytes
        // outside the allowed ranges (UTF-8 multibyte bytes are negative as Java bytes), so they
        // are rejected here before b[6] and b[7] are read.
        for (int i = 0; i < b.length; i++) {
            if (((b[i] < 0x41) || (b[i] > 0x5A)) && ((b[i] < 0x30) || (b[i] > 0x39)) && (b[i] != 0x20)) {
                return false;
            }
        }
        // 8文字目はA-Z、7文字目は空白.
        if ((b[7] < 0x41) || (b[7] > 0x5A)) {
            return false;
        }
        if (b[6] != 0x20) {
            return false;
        }
        // 8文字目が G, S の場合はNG.
        if (b[7] == 0x47) {
            return false;
        }
        if (b[7] == 0x53) {
            return false;
        }
        // 対象外のコールサイン形式.
        if ((b[0] == 0x4A) && (b[1] == 0x50) && (b[2] >= 0x30) && (b[2] <= 0x39) && (b[3] == 0x59) && (b[4] >= 0x41)
                && (b[4] <= 0x5A) && (b[5] >= 0x41) && (b[5] <= 0x5A)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x52) && (b[2] >= 0x30) && (b[2] <= 0x39) && ((b[3] == 0x56) || (b[3] == 0x57))
                && (b[4] >= 0x41) && (b[4] <= 0x5A) && (b[5] == 0x20)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x52) && (b[2] == 0x36) && (b[3] == 0x59) && (b[4] >= 0x41) && (b[4] <= 0x5A)
                && (b[5] == 0x20)) {
            return false;
        }
        if ((b[0] == 0x4A) && (b[1] == 0x51) && (b[2] == 0x36) && (b[3] == 0x59) && (b[4] >= 0x41) && (b[4] <= 0x5A)
                && (b[5] >= 0x41) && (b[5] <= 0x5A)) {
            return false;
        }

        // JPタイプの場合は JA-JS, 7J-7N, 8J-8N で始まるもののみ許可.
        boolean validBRCall = true;
        // The prefix rule applies only to gatewayType 1; any other type accepts every call sign
        // that passed the checks above.
        if (activity.gatewayType == 1) {
            // The JA-JS range is tested first; only if it fails are the two digit-led ranges
            // tried, and failing all three rejects the call sign.
            if ((b[0] != 0x4A) || (b[1] < 0x41) || (b[1] > 0x53)) {
                if (((b[0] != 0x37) || (b[1] < 0x4A) || (b[1] > 0x4E))
                        && ((b[0] != 0x38) || (b[1] < 0x4A) || (b[1] > 0x4E))) {
                    validBRCall = false;
                }
            }
        }
        return validBRCall;
    }
}
