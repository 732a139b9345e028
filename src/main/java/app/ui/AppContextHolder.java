/*
 * Gives static access to the application context through a weak reference. Returns null when the
 * reference was never set or the Application has been collected.
 */
package app.ui;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class AppContextHolder {

	public static WeakReference<Application> applicationRef;

	public static Context getAppContext() {
		Application application = null;
		if (applicationRef != null) {
			application = applicationRef.get();
		}
		return application != null ? application.getApplicationContext() : null;
	}
}
