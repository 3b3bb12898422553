package b.q.d;

import android.content.Context;

/**
 * Plain stand-in for a shrunk library class that RadioService keeps as sessionManager and never
 * uses: one instance, no behaviour.
 */
public final class o {

    private static final o INSTANCE = new o();

    public static o d(Context context) {
        return INSTANCE;
    }
}
