// Stand-in for Play services' ConnectionResult: the failure report type of the stand-in
// GoogleApiClient, which never fails to connect, so none is ever built.
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. Callers only print it.
 */
public final class ConnectionResult {
}
