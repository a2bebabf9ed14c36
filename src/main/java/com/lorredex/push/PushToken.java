/*
 * Result of a push-token request: the token plus a status or, through the three-argument
 * constructor, the status "ERR" with an error message and code.
 */
package com.lorredex.push;

public final class PushToken {
    private int errorCode;
    private String errorMessage;
    private String token;
    private String tokenStatus;

    /**
     * With this constructor the status and error message stay null and the error code stays 0.
     */
    public PushToken(String token) {
        this.token = token;
    }

    public PushToken(String token, String tokenStatus) {
        this.token = token;
        this.tokenStatus = tokenStatus;
    }

    public PushToken(String token, String errorMessage, int errorCode) {
        this.token = token;
        this.tokenStatus = "ERR";
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getTokenStatus() {
        return this.tokenStatus;
    }

    public final String getTokenErr() {
        return this.errorMessage;
    }

    public final int getTokenErrCode() {
        return this.errorCode;
    }
}
