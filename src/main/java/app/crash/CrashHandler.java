/*
 * Cleans up before the process dies from an uncaught exception. It cancels the app notification
 * and stops each registered service class. It then hands the throwable to the handler that was the
 * default when this object was built, so the platform's normal crash handling still runs.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;

import app.notification.NotificationHelper;
import app.ui.AppContextHolder;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public Thread.UncaughtExceptionHandler defaultHandler;
	public ArrayList<Class<?>> serviceClasses = null;

	public Context context;

	public CrashHandler(Context context) {
		this.context = context;
		// Captured at construction, so build this object before installing it as the default
		// handler; otherwise it would capture itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {

			// Uses the application context from AppContextHolder rather than the stored context.
			NotificationHelper.cancelNotification(AppContextHolder.getAppContext());

			// stop registered services
			if (serviceClasses != null && serviceClasses.size() > 0) {
				for (int i = 0; i < serviceClasses.size(); i++ ) {
					Class<?> serviceClass = serviceClasses.get(i);
					if (serviceClass != null) {
						// Uses one explicit intent per class; stopping a service that is not
						// running has no effect.
						Intent service = new Intent(context, serviceClass);

						context.stopService(service);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached whether or not cleanup failed, because the catch above absorbs cleanup
		// exceptions.
		defaultHandler.uncaughtException(thread, throwable);
	}
}
