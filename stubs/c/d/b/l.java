package c.d.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the streaming network's stream player. It plays nothing (the streaming server can't
 * be reached here) but keeps the player's contract: its states and error code, and its state
 * reports, posted to the state listener on the main looper as a network player's come later.
 */
public class l extends b_2 {

    static final int STATE_CONNECTING = 201, STATE_ERROR = 202, STATE_PLAYING = 203,
            STATE_RELEASED = 204, STATE_STOPPED = 205;
    static final int ERROR_NO_NETWORK = 217;

    private final Context context;
    private final Bundle settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_STOPPED;
    private int lastError;
    private float volume = f();

    public l(Context context, Bundle settings) {
        this.context = context;
        this.settings = new Bundle(settings);
    }

    /** The normal volume. */
    public static float f() {
        return 1.0f;
    }

    /** The stream settings this player was made with. */
    public Bundle k() {
        return settings;
    }

    /** The last error code. */
    public int e() {
        return lastError;
    }

    public void O(float volume) {
        this.volume = volume;
    }

    /** Plays, from stopped or error. */
    public void H() {
        if (state != STATE_STOPPED && state != STATE_ERROR) return;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            lastError = ERROR_NO_NETWORK;
            report(STATE_ERROR);
        } else {
            report(STATE_CONNECTING);
            report(STATE_PLAYING);
        }
    }

    /** Stops a connecting or playing player. */
    public void M() {
        if (state == STATE_CONNECTING || state == STATE_PLAYING) report(STATE_STOPPED);
    }

    /** Releases the player; nothing is reported after this. */
    public void I() {
        if (state != STATE_RELEASED) report(STATE_RELEASED);
    }

    private void report(final int newState) {
        state = newState;
        handler.post(() -> {
            if (i_2 != null) i_2.b(this, newState);
        });
    }
}
