package com.evrorio.android.base;

/**
 * Result of an asynchronous operation with no value.
 */
public interface GenericCallback {
    public void onSuccess();

    public void onError(String message);
}
