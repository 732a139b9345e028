package app.ui;

public final class CallerLocation {

	/**
	 * Finds the first frame named calledFrom and reports a frame further up as method(File:line).
	 * Returns an empty string when no such frame exists.
	 */
	public static final String getCallerLocation() {
		int position;
		Thread thread = Thread.currentThread();
		support.core.c_2.a(thread, "Thread.currentThread()");
		StackTraceElement[] steArray = thread.getStackTrace();
		support.core.c_2.a(steArray, "steArray");
		int length = steArray.length;
		int index = 0;
		while (true) {
			if (index >= length) {
				position = -1;
				break;
			}
			StackTraceElement ste = steArray[index];
			support.core.c_2.a(ste, "ste");
			if (support.core.c_2.areEqual((Object)ste.getMethodName(), (Object)"calledFrom")) {
				position = index;
				break;
			}
			index++;
		}
		// Index position+1 is whoever called calledFrom, and position+2 is the caller of that.
		if (position != -1 && steArray.length > position + 2) {
			StackTraceElement caller = steArray[position + 2];
			support.core.c_2.a(caller, "ste");
			StringBuilder sb = new StringBuilder();
			sb.append(caller.getMethodName());
			sb.append('(');
			sb.append(caller.getFileName());
			sb.append(':');
			sb.append(caller.getLineNumber());
			sb.append(')');
			String stringBuilder = sb.toString();
			support.core.c_2.a(stringBuilder, "sb.toString()");
			return stringBuilder;
		}
		return "";
	}
}
