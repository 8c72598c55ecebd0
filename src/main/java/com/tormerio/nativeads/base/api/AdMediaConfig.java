/*
 * Holds the display options and an optional media type for one ad placement, and substitutes
 * DisplayOptions(false, false) when no options are given.
 */
package com.tormerio.nativeads.base.api;

public class AdMediaConfig {

    public enum MediaType {
        MEDIA, IMAGE
    }

    private DisplayOptions options;
    /**
     * Stays null until setMediaType() is called; nothing in the constructor sets it.
     */
    private MediaType mediaType;

    public AdMediaConfig(DisplayOptions displayOptions) {
        options = displayOptions;
        if (options == null){
            options = new DisplayOptions(false, false);
        }
    }

    public DisplayOptions getOptions() {
        return options;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
