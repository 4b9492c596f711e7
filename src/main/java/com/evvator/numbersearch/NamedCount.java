/*
 * Plain pair of a name and an integer count, both public.
 */
package com.evvator.numbersearch;

public class NamedCount {

	public String name;
	public int count;
	
	public NamedCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
