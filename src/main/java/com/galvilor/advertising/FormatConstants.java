package com.galvilor.advertising;

/**
 * Class containing definitions for formats of content
 *
 */
public class FormatConstants {

	/* Document Format */
	public static final String placeholder = null;
	/**
	 * Typed Object though it holds a String; compare with equals, not ==.
	 */
	public static final Object documentFormat = "XML";

}
