package support.core;

import java.util.Arrays;

public class c_2 {
    // Drops every frame up to and including the last one of this class.
    public static <T extends Throwable> T a(T throwable) {
        // Finds the last frame of this class; if there is none, lastIndex stays -1 and the
        // increment below keeps the whole trace.
        String name = c_2.class.getName();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int index = 0; index < length; index++) {
            if (name.equals(stackTrace[index].getClassName())) {
                lastIndex = index;
            }
        }
        // Moves past that frame so the trace starts at the caller. For example, frames [c_2, c_2,
        // Caller] give lastIndex 1, and the trace keeps Caller onward.
        lastIndex++;
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
        return throwable;
    }

    /**
     * Compares without subtracting, so extreme inputs cannot overflow. For example, MIN_VALUE
     * against 1 gives -1.
     */
    public static int compare(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /**
     * Throws IllegalStateException with the message "<str> must not be null", and trims the trace
     * so it starts outside this class.
     */
    public static void a(Object obj, String str) {
        if (obj == null) {
            IllegalStateException illegalStateException = new IllegalStateException(str + " must not be null");
            a(illegalStateException);
            throw illegalStateException;
        }
    }

    public static void throwParameterIsNullException(String str) {
        // The method named in the message is taken from frame depth 3, so an extra wrapper call
        // changes which method is reported.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + str);
        a(illegalArgumentException);
        throw illegalArgumentException;
    }

    /**
     * A null is equal only to null. Otherwise the result is whatever obj.equals returns.
     */
    public static boolean areEqual(Object obj, Object obj2) {
        if (obj == null) {
            return obj2 == null;
        }
        return obj.equals(obj2);
    }
}
