// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common). play-services-base is
// served, but its check looks for the device's Play services app, which this host lacks, and GCM, which the
// check stands before, is not served. Only the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {

    /** The services are present and usable. */
    public static final int SUCCESS = 0;
}
