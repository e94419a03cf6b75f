// Stand-in for android.support.multidex (the MultiDex support library): on a plain JVM there is no dex to load.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
