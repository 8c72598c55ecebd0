package com.appnext.appnextsdk.API;

// Stand-in for Appnext's AppnextAdRequest: the number of ads asked for.
public class AppnextAdRequest {
    int count = 1;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
