package com.evrorio.android.base;

/**
 * Implemented by hosts that show loading indicators for their fragments. A null message asks for
 * the non-blocking indicator.
 */
public interface OnLoadingListener {
    public void onLoadingStart(String message);

    public void onLoadingFinish();
}
