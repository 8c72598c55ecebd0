package com.tormerio.affiliateads.image;

/**
 * Image downloads.
 */
public class DownloadTask {

    /**
     * An observer handed along with an image request; the loader passes it through unchanged.
     */
    public interface Listener {
    }
}
