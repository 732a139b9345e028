package support.core;

import java.io.Serializable;

public abstract class d_2 implements Serializable {
    public d_2(int arity) {
    }

    @Override
    public String toString() {
        if (f.a == null) {
            throw null;
        }
        // Reads the first generic interface, so a subclass that implements none throws
        // ArrayIndexOutOfBoundsException.
        String rendered = getClass().getGenericInterfaces()[0].toString();
        // strip the function-interface package prefix
        if (rendered.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of "kotlin.jvm.functions.".
            rendered = rendered.substring(21);
        }
        c_2.a(rendered, "Reflection.renderLambdaToString(this)");
        return rendered;
    }
}
