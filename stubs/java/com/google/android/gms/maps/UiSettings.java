// Stand-in for the Google Maps API's UiSettings (Play services, absent on the host).
package com.google.android.gms.maps;

public class UiSettings {
    public boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        this.allGesturesEnabled = enabled;
    }
}
