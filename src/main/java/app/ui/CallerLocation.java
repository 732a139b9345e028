/*
 * Finds the first frame in the current thread's stack whose method is named calledFrom and
 * describes the frame two entries deeper as method(File:line). Returns an empty string when no
 * such frame exists or the stack is too short.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class CallerLocation {

	public static final String getCallerLocation() {
		int position;
		Thread thread = Thread.currentThread();
		Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
		StackTraceElement[] steArray = thread.getStackTrace();
		Intrinsics.checkExpressionValueIsNotNull(steArray, "steArray");
		int length = steArray.length;
		int index = 0;
		while (true) {
			if (index >= length) {
				position = -1;
				break;
			}
			StackTraceElement ste = steArray[index];
			Intrinsics.checkExpressionValueIsNotNull(ste, "ste");
			if (Intrinsics.areEqual(ste.getMethodName(), "calledFrom")) {
				position = index;
				break;
			}
			index++;
		}
		// Frame position+1 called calledFrom, and position+2 is its caller. For example,
		// calledFrom at index 3 gives frame 5, while a stack of only 5 frames gives "".
		if (position != -1 && steArray.length > position + 2) {
			StackTraceElement caller = steArray[position + 2];
			Intrinsics.checkExpressionValueIsNotNull(caller, "ste");
			StringBuilder sb = new StringBuilder();
			sb.append(caller.getMethodName());
			sb.append('(');
			sb.append(caller.getFileName());
			sb.append(':');
			sb.append(caller.getLineNumber());
			sb.append(')');
			String stringBuilder = sb.toString();
			Intrinsics.checkExpressionValueIsNotNull(stringBuilder, "sb.toString()");
			return stringBuilder;
		}
		return "";
	}
}
