package com.evvator.numbersearch;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The states and provinces the pickers offer, as the two-letter codes that
 * SearchState.stateAbbreviations maps names to, in alphabetical order.
 */
public class LocationList {

	public static List<String> getStates() {
		return new ArrayList<String>(new TreeSet<String>(SearchState.stateAbbreviations.values()));
	}

	public static List<String> getStateNames() {
		return getStates();
	}

	public static List<String> getLocations() {
		return getStates();
	}
}
