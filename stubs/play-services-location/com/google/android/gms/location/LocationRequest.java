// Stand-in for Play services' LocationRequest: holds the update interval and smallest
// displacement that the stand-in FusedLocationProviderApi passes to LocationManager.
package com.google.android.gms.location;

/**
 * How often and after how much movement location updates are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000;
    private float smallestDisplacement = 0;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Accepted but unused: LocationManager has no separate fastest interval.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Accepted but unused: updates come from every enabled GPS and network provider.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    long getInterval() {
        return interval;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
