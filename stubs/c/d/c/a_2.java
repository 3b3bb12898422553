package c.d.c;

import android.util.Log;

/** Stand-in for the streaming SDK's error log: hands on to android.util.Log. */
public final class a_2 {

    public static void b(String tag, Throwable error) {
        Log.e(tag, String.valueOf(error), error);
    }
}
