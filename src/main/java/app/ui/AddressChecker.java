/*
 * Checks whether a host address can be resolved, blocking the caller for at most 10 seconds. The
 * lookup runs in HostResolveTask on a fresh single-thread executor. A result other than 1, a
 * timeout or any other failure shows the incorrect-address message and returns true. The finally
 * block releases the progress indicator and the executor on every path, including the early return
 * from the catch.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import app.thread.NamedThreadFactory;
import app.util.ExecutorUtils;
import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public final class AddressChecker {

    public static final AddressChecker INSTANCE = new AddressChecker();

    /**
     * Returns true when the address is invalid and false when it resolved; addressStr must not be
     * null.
     */
    public static boolean isInvalidAddress(final String addressStr, boolean isShowDialog) {
        if (addressStr == null) {
            Intrinsics.checkParameterIsNotNull(addressStr, "addressStr");
            throw null;
        }

        final Context applicationContext = MyApplication.getInstance().getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "instance.applicationContext");

        if (isShowDialog) {
            ExecutorUtils.showProgress();
        }

        final long start = System.currentTimeMillis();

        // A new factory is built per call, so each call's thread takes the next pool number.
        ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("MA"));
        boolean isInvalidAddress = false;
        try {
            Future<Integer> resource = executor.submit(new HostResolveTask(addressStr));
            // After 10000 ms a TimeoutException lands in the catch below and counts as invalid.
            Integer result = resource.get(10000, TimeUnit.MILLISECONDS);
            if (result == null || result != 1) {

                final long end = System.currentTimeMillis();

                ExecutorUtils.showMessage(applicationContext.getString(R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT));
                isInvalidAddress = true;
            } else {

				final long end = System.currentTimeMillis();
            }
        } catch (Exception e) {

			final long end = System.currentTimeMillis();

            ExecutorUtils.showMessage(applicationContext.getString(R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT));
            return true;
        } finally {
            if (isShowDialog) {
                ExecutorUtils.hideProgress();
            }
            Intrinsics.checkExpressionValueIsNotNull(executor, "executor");
            ExecutorUtils.shutdown(executor);
        }
        return isInvalidAddress;
    }
}
