package com.galvilor.advertising;

/**
 * The ad view as its expanded container sees it.
 */
public interface AdView2 {

    public boolean isAdValid();

    /** Closes the expanded or resized ad and puts the view back in place. */
    public void onClose();
}
