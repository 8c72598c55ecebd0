package com.facebook.ads;

// Stand-in for Facebook Audience Network's Ad: the marker type its listener callbacks carry.
public interface Ad {
}
