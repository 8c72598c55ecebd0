package com.tormerio.commons.utils;

/**
 * An error reported to a listener: a code and a message.
 */
public class HSError {

    private final int code;
    private final String message;

    public HSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HSError{code=" + code + ", message=" + message + "}";
    }
}
