/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.SessionState), which is not rebuilt here: the
 * states the stand-in Session goes through.
 */
package com.facebook;

/** State of a Session. */
public enum SessionState {
    /** Made by the log-in button, not yet opened. */
    CREATED,
    /** Signed in to the stand-in account. */
    OPENED,
    /** The log-in failed (the account setting file could not be read). */
    CLOSED_LOGIN_FAILED,
    /** Closed by log-out; the token is cleared. */
    CLOSED
}
