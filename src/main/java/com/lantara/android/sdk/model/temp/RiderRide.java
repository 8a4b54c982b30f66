package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Ride;

/**
 * A ride as the rider's ride request returns it.
 */
public class RiderRide extends Ride {
}
