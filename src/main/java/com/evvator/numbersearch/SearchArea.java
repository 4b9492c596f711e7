package com.evvator.numbersearch;

import android.os.Parcel;

/**
 * Center coordinates with a radius and a display label.
 */
public class SearchArea {
    public double latitude;
    public double longitude;
    public int radius;
    public String label;

    /** Writes the area, or a flag that there is none, as the requests parcel it. */
    static void writeTo(Parcel out, SearchArea area) {
        out.writeInt(area != null ? 1 : 0);
        if (area != null) {
            out.writeDouble(area.latitude);
            out.writeDouble(area.longitude);
            out.writeInt(area.radius);
            out.writeString(area.label);
        }
    }

    /** Reads what writeTo wrote: null where no area was written. */
    static SearchArea readFrom(Parcel in) {
        if (in.readInt() != 1) {
            return null;
        }
        SearchArea area = new SearchArea();
        area.latitude = in.readDouble();
        area.longitude = in.readDouble();
        area.radius = in.readInt();
        area.label = in.readString();
        return area;
    }
}
