package com.jrummyapps.safetynetchecker.models;

/**
 * Holds one int code. There is no setter, so the code never changes after construction.
 */
public class ResultCode {

    private int code;

    public ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
