// Stand-in for Google Play services (not served, and an on-device program these machines lack):
// only the result code that engine reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
