package com.minevel.Ads;

/**
 * Stand-in for the ad service: no ads are shown, stop() has nothing to stop.
 */
public class AdManager {

	public void stop() {
	}
}
