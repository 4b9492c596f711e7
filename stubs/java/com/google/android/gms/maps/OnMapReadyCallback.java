// Stand-in for the Google Maps API's OnMapReadyCallback (Play services, absent on the host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
