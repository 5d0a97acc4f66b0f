// Stand-in for Google Play services' ConnectionResult (not served on any registry here).
package com.google.android.gms.common;

/** Why a connection to the stand-in services failed; the stand-ins never fail to connect. */
public class ConnectionResult {
}
