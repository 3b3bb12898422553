package c.d.b;

import android.os.Bundle;

/**
 * Stand-in for the streaming network's player SDK: the player base with its listeners. The SDK and
 * its streaming server can't be had here; see l for the stand-in player.
 */
public abstract class b_2 {

    /** Cue point listener. */
    public interface a_2 {
        void a(b_2 player, Bundle cuePoint);
    }

    /** State listener. */
    public interface b_3 {
        void b(b_2 player, int state);
    }

    /** Metadata listener. */
    public interface c_2 {
        void c(b_2 player, Bundle metadata);
    }

    /** Info listener. */
    public interface d_2 {
        void d(b_2 player, int info, int extra);
    }

    public a_2 f;
    public c_2 g;
    public d_2 h;
    public b_3 i_2;
}
