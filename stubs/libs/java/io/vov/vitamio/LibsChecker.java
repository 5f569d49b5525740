// Stand-in for Vitamio's LibsChecker (io.vov.vitamio), the media player library's check for its native
// libraries, which no registry serves. The libraries count as present, so nothing needs to be installed.
package io.vov.vitamio;

import android.app.Activity;

public final class LibsChecker {

    private LibsChecker() {
    }

    /** Returns true: the native libraries are present. */
    public static boolean checkVitamioLibs(Activity context) {
        return true;
    }
}
