/*
 * Plain tier record; the comparator tests its code against FREE.
 */
package com.evvator.numbersearch;

public class ListingTier {
	public String code;
	public String label;
	public String type;
}
