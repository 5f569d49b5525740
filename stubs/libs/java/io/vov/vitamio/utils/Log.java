// Stand-in for Vitamio's Log helper (io.vov.vitamio.utils.Log), which no registry serves. It writes to
// android.util.Log; a null message is written as "null".
package io.vov.vitamio.utils;

public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
