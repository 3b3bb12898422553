package c.b.b.d;

import android.os.Bundle;

import java.util.Objects;

/** Stand-in for a shrunk library helper that compares bundles by content. */
public final class a_2 {

    /** True when both bundles hold the same keys with equal values, nested bundles alike. */
    public static boolean d(Bundle first, Bundle second) {
        if (first == null || second == null) return first == second;
        if (!first.keySet().equals(second.keySet())) return false;
        for (String key : first.keySet()) {
            Object a = first.get(key);
            Object b = second.get(key);
            if (a instanceof Bundle && b instanceof Bundle) {
                if (!d((Bundle) a, (Bundle) b)) return false;
            } else if (!Objects.equals(a, b)) {
                return false;
            }
        }
        return true;
    }
}
