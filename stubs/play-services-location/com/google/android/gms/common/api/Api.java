// Stand-in for Play services' Api: the token a GoogleApiClient.Builder is given to say which
// service it wants (only LocationServices.API exists here).
package com.google.android.gms.common.api;

/**
 * Names one Play services API that a client can be built for.
 */
public final class Api {
}
