package com.veldaro.moody.http;

import com.veldaro.moody.facilities.Poster;

/**
 * The android-async-http client (com.loopj.android:android-async-http:1.4.5) with the one member
 * the library lacks: get_params, the parameters an upload starts from.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    /**
     * Returns new parameters for one request, already carrying what the backend knows every
     * request by: the IDENTITY field (Poster.KEY_POSTER_WEB), and Poster's PHP session, which
     * this client then sends as the PHPSESSID cookie on its requests (no cookie when Poster has
     * no session).
     */
    public RequestParams get_params() {
        RequestParams params = new RequestParams();
        params.put("IDENTITY", Poster.KEY_POSTER_WEB);
        String session = Poster.PHPSESSID;
        if (session != null && session.length() > 0) {
            addHeader("Cookie", "PHPSESSID=" + session);
        } else {
            removeHeader("Cookie");
        }
        return params;
    }
}
