package c.d.c;

import android.util.Log;

/** Stand-in for the streaming SDK's info log: hands on to android.util.Log. */
public final class f_2 {

    public static void a(String tag, String message) {
        Log.i(tag, message);
    }
}
