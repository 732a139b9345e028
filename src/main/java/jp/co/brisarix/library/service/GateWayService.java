/*
 * Keeps gateway session state in public fields for other components and runs a main-thread tick
 * every 100 ms that clears flag bits 0x40 and 0x20 once their intervals pass. onCreate creates the
 * binder and starts the tick. onStartCommand registers a broadcast receiver once. onDestroy
 * unregisters it, zeroes both flag words, stops the tick and shuts down the executor.
 */
package jp.co.brisarix.library.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.brisarix.rs_ms3a.AudioControl;
import jp.co.brisarix.rs_ms3a.Connection;
import jp.co.brisarix.rs_ms3a.DataChannel;
import jp.co.brisarix.rs_ms3a.PowerControl;
import jp.co.brisarix.rs_ms3a.PttControl;
import jp.co.brisarix.rs_ms3a.RigControl;
import jp.co.brisarix.rs_ms3a.StatusSender;
import jp.co.brisarix.rs_ms3a.util.GatewayReceiver;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class GateWayService extends BaseService {
	private final byte modeCode;
	private final byte levelCode;
	public boolean running;
	public ThreadPoolExecutor executor;
	public String callsign;
	public String host;
	public int port;
	public boolean connected;
	public Connection connection;
	public DataChannel dataChannel;
	public StatusSender statusSender;
	public RigControl rigControl;
	public long lastUpdateTime;
	public PttControl pttControl;
	public AudioControl audioControl;
	public PowerControl powerControl;
	public long lastFlushTime;
	public long lastStatusTime;
	public long lastSeenTime;
	private GatewayReceiver receiver = null;
	public final List<String> itemList;
	public boolean busy;
	public boolean autoReconnect;
	public byte[] buffer;
	private final DateFormat timeFormat;
	public int flags;
	public int errorFlags;

	{
		autoReconnect = true;
		// Seven bytes, because copyFrame always writes index 6 as a terminator. A size of 7 has
		// its last byte overwritten, and a larger size makes arraycopy throw.
		buffer = new byte[7];
		// One formatter shared by every getTimestamp call. SimpleDateFormat keeps internal state,
		// so calls should come from one thread.
		timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.US);
	}

	public GateWayService() {
		flags = 0;
		errorFlags = 0;
		executor = null;
		modeCode = (byte) 0x00;
		levelCode = (byte) 0x04;
		itemList = new ArrayList<String>();
		busy = false;
		// Periodically clears the 0x40 and 0x20 flag bits
		tickTask = new Runnable() {
			public final void run() {
				long value = System.currentTimeMillis();
				// The last-clear times start at 0, so the first tick clears both bits at once.
				// After that, with ticks every 100 ms and a strict ">", 0x40 clears about every
				// 600 ms (500 - 0 fails, 600 - 0 passes) and 0x20 about every 400 ms.
				if (value - lastFlushTime > 500L) {
					clearFlags(0x40);
					lastFlushTime = value;
				}
				if (value - lastStatusTime > 300L) {
					clearFlags(0x20);
					lastStatusTime = value;
				}
				// The task reposts itself, so it runs until onDestroy removes it from the handler.
				handler.postDelayed(this, 100L);
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new ServiceBinder();
		// Starts the tick loop; onDestroy removes it.
		handler.post(tickTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		flags = 0;
		errorFlags = 0;
		// Without this the reposting tick would keep running on the main looper after the service
		// is gone.
		handler.removeCallbacks(this.tickTask);

		// Stops new work, waits up to 5 s for queued tasks, then interrupts whatever is left.
		// Exceptions, including an interrupt during the wait, are dropped.
		if (executor != null) {
			executor.shutdown();
			try {
				if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS))
					executor.shutdownNow();
			} catch (Exception m) {
				m.getMessage();
			}
		}
		// A second pass runs only if the first left the executor unfinished. Its finally block is
		// the only place executor is set back to null.
		if (executor != null && !executor.isTerminated()) {
			executor.shutdown();
			try {
				if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS))
					executor.shutdownNow();
			} catch (Exception m) {
				m.getMessage();
			} finally {
				executor = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check keeps repeated start commands from registering a second receiver. The
		// single one is unregistered in onDestroy.
		if (receiver == null) {
			receiver = new GatewayReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.gateway.update.active.time");
			filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.gateway.stop.service");
			registerReceiver(receiver, filter);
		}
		// START_STICKY asks the system to recreate the service after it kills it for memory.
		return START_STICKY;
	}

	public final class ServiceBinder extends BaseService.LocalBinder {
		public ServiceBinder() {
		}
	}

	/**
	 * Static and sent through the application context, so it can be called without a service
	 * instance.
	 */
	public static void sendActiveTimeBroadcast() {
		Intent intent = new Intent(
				"jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time");
		MyApplication.getInstance().sendBroadcast(intent);
	}

	public final int getItemCount() {
		return itemList.size();
	}

	/**
	 * Only sets bits; e.g. flags 0x20 with setFlags(0x40) gives 0x60.
	 */
	public final void setFlags(int value) {
		flags |= value;
	}

	public final void copyFrame(byte[] frame, int size) {
		System.arraycopy(frame, 0, buffer, 0, size);
		buffer[6] = (byte) 0x00; // last terminated
	}

	@Override
	protected final boolean dispatchCommand(Command command) {
		return super.dispatchCommand(command);
	}

	public final String getTimestamp() {
		return timeFormat.format(new Date());
	}

	/**
	 * e.g. flags 0x60 with clearFlags(0x40) leaves 0x20; bits not in value are untouched.
	 */
	public final void clearFlags(int value) {
		flags &= ~value;
	}
	/**
	 * Created during field initialisation, before the constructor body builds tickTask, and bound
	 * to the constructing thread's looper.
	 */
	public final Handler handler = new Handler();
	public final Runnable tickTask;
}
