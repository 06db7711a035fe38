package com.veldaro.moody.http;

/**
 * The android-async-http response handler (1.4.5) under the app's package. Its callbacks
 * (onSuccess, onFailure, onProgress) run on the Looper of the thread that created it.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
