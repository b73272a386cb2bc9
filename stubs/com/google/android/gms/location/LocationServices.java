// Stand-in for Google Play services' LocationServices: the fused location provider hands on to
// the device's LocationManager and its gps provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private static LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			// Only the gps provider's last fix in this stub; the fused provider of Play services
			// also uses Wi-Fi and cell sources.
			return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			android.location.LocationListener l = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
					request.interval, request.smallestDisplacement, l);
			client.listeners.add(l);
		}
	}
}
