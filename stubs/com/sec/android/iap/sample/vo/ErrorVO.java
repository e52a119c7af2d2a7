package com.sec.android.iap.sample.vo;

/**
 * Stand-in for the Samsung store's error value object (the store is not rebuilt here): a code, a
 * message and an extra string.
 */
public class ErrorVO {
    private int mErrorCode = 0;
    private String mErrorString = "";
    private String mExtraString = "";

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        mErrorString = errorString;
    }

    public String getExtraString() {
        return mExtraString;
    }

    public void setExtraString(String extraString) {
        mExtraString = extraString;
    }
}
