/*
 * Lets any type supply a Location, so callers can read its position without knowing the type.
 */
package com.solmevel.android.kompass;

import android.location.Location;

public interface HasLocation {
	public Location getLocation();
}
