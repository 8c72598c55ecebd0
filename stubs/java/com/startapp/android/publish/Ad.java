package com.startapp.android.publish;

// Stand-in for StartApp's Ad: the base of its ads, with the error message of a failed load.
public abstract class Ad {
    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
