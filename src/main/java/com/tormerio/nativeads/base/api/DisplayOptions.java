/*
 * Two public flags, set by the constructor, that choose whether an ad shows its cover media and
 * its icon.
 */
package com.tormerio.nativeads.base.api;

public class DisplayOptions {

    /**
     * 此属性表明要不要显示 Cover Image
     */
    public boolean showMedia;

    /**
     * 此属性表明要不要显示 Icon Image
     */
    public boolean showIcon;

    public DisplayOptions( boolean iShowMedia , boolean iShowIcon )
    {
        this.showMedia = iShowMedia;
        this.showIcon = iShowIcon;
    }
}
