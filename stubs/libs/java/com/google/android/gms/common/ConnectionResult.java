// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no registry
// serves. Only the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {

    /** The services are present and usable. */
    public static final int SUCCESS = 0;
}
