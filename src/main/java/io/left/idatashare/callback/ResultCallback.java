package io.left.idatashare.callback;

/**
 * Receives the outcome of an asynchronous check, such as AppUtils.checkNetworkAsync.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
