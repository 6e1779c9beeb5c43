package com.manageengine.sdpod.v3api;

/** An error for an API caller: a message key of the resource bundle and a code. */
public class SDPAPIException extends Exception {

    private final int code;

    public SDPAPIException(String messageKey, int code) {
        super(messageKey);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
