/*
 * Key and value strings held as one row of settings.
 */
package com.evvator.numbersearch;

public class Setting {
	public String key;
	public String value;
	
	public Setting() {}	
	
	public Setting(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
