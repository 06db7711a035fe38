package com.veldaro.moody.http;

import java.io.File;

/**
 * The android-async-http request parameters (1.4.5) with read-back of what was put, which the
 * library lacks: the text of a field and the File of a file part.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    /** Returns the value put with put(key, String), or null when there is none. */
    public String getString(String key) {
        return urlParams.get(key);
    }

    /** Returns the File put with put(key, File), or null when there is none. */
    public File getFile(String key) {
        FileWrapper wrapper = fileParams.get(key);
        return wrapper == null ? null : wrapper.file;
    }
}
