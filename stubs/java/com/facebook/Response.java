/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.Response), which is not rebuilt here. The app only
 * receives it in the me-request callback and reads nothing from it.
 */
package com.facebook;

/** The reply to a Request (carries nothing in the stand-in). */
public class Response {

    Response() {
    }
}
