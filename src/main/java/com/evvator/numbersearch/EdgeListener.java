/*
 * Callback telling a listener which of four edges was reached.
 */
package com.evvator.numbersearch;

public interface EdgeListener {

	public enum Edge {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT;
	}

	public void onEdgeReached(Edge edge);
}
