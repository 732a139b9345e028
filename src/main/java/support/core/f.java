package support.core;

import kotlin.jvm.internal.ReflectionFactory;

/**
 * The reflection factory that d_2.toString checks before it renders a lambda.
 */
public class f {
    public static final ReflectionFactory a = new ReflectionFactory();
}
