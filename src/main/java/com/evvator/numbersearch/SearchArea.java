package com.evvator.numbersearch;

/**
 * Center coordinates with a radius and a display label.
 */
public class SearchArea {
    public double latitude;
    public double longitude;
    public int radius;
    public String label;
}
