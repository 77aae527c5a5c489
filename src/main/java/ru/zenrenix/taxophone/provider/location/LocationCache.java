/*
 * Holds process-wide location state: the last Location, an enabled flag and the time of the last
 * update. These live only in memory. The settings-dialog timeout is instead persisted through
 * LocationTimeoutStore. Setting reads such as GPS use and the location API kind are delegated to
 * LocationSettings. getCurrentLocation prefers the current city's coordinates and otherwise falls
 * back to MapSettings.
 */
package ru.zenrenix.taxophone.provider.location;

import android.location.Location;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.location.helper.LocationSettings;
import ru.zenrenix.taxophone.provider.location.helper.LocationTimeoutStore;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class LocationCache {
	private static LocationCache instance;

	private Location location;
	/**
	 * True until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	private long lastUpdateTime;

	/**
	 * Creates the instance on first call, without locking.
	 */
	public static LocationCache getInstance() {
		if (instance == null) {
			instance = new LocationCache();
		}
		return instance;
	}

	public void setTimeout(long timeout) {
		LocationTimeoutStore.setTimeout(timeout);
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setEnabled(boolean flag) {
		enabled = flag;
	}

	public Location getLocation() {
		return location;
	}

	public boolean isGpsEnabled() {
		return LocationSettings.isGpsEnabled();
	}

	/**
	 * The stored value is treated as a millisecond timestamp plus one hour (3,600,000 ms). For
	 * example, a value stored at 10:00 makes this true only after 11:00.
	 */
	public boolean isTimeoutExpired() {
		return System.currentTimeMillis() > LocationTimeoutStore.getTimeout() + 1000 * 3600;
	}

	/**
	 * 0 marks "never updated"; markUpdated stamps the current wall-clock milliseconds.
	 */
	public void resetUpdateTime() {
		lastUpdateTime = 0;
	}

	public void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}

	public long getUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * These four checks compare the stored android_location_api integer, so at most one of them is
	 * true at a time.
	 */
	public boolean isApiKind1() {
		return LocationSettings.getLocationApiType() == 1;
	}

	public boolean isApiKind0() {
		return LocationSettings.getLocationApiType() == 0;
	}

	public boolean isApiKind3() {
		return LocationSettings.getLocationApiType() == 3;
	}

	public boolean isApiKind2() {
		return LocationSettings.getLocationApiType() == 2;
	}

	/**
	 * Uses city coordinates only when the city, its credentials and their coordinates are all
	 * non-null and isValid() passes. Any failed check falls back to the map view position.
	 */
	public GpsLocation getCurrentLocation() {
		GeoObject geoObject = CityProvider.getInstance().getCurrentCity();

		if (geoObject != null &&
				geoObject.getCredentials() != null &&
				geoObject.getCredentials().getCoordinates() != null &&
				geoObject.getCredentials().isValid()) {
			GeoObject.GeoPoint coordinates = geoObject.getCredentials().getCoordinates();
			return new GpsLocation(coordinates.getLatitude(), coordinates.getLongitude());
		}

		return MapSettings.getInstance().toMapView();
	}

	public boolean isEnabled() {
		return enabled;
	}
}
