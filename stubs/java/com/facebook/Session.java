/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.Session), which is not rebuilt here. There is no
 * network and no Facebook: opening a session signs in to the account named in the stand-in
 * setting file stubs/facebook/account.properties (read relative to the working directory, the
 * project root under Robolectric; the system property "funamt.facebook.account" names another
 * file). Only the members the app calls, plus what the stand-in log-in button needs.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** A Facebook log-in session; one of them is the process-wide active session. */
public class Session {

    /** Path of the stand-in account setting file. */
    static final String ACCOUNT_FILE =
            System.getProperty("funamt.facebook.account", "stubs/facebook/account.properties");

    /** Told of every change the log-in button makes to a session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession = null;

    private SessionState state = SessionState.CREATED;
    /** The signed-in account (keys id, name, first_name, middle_name, last_name, access_token); null unless open. */
    private Properties account = null;

    /** Returns the active session, or null before the log-in button has made one. */
    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /** Makes session the active one. */
    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    /** Returns the account's access_token while open, "" otherwise (the SDK's empty token). */
    public String getAccessToken() {
        return account == null ? "" : account.getProperty("access_token", "");
    }

    /** Logs out: the session is closed and forgets its account and token. */
    public void closeAndClearTokenInformation() {
        // Only the fields are reset here; the SDK also clears its token cache and cookies.
        account = null;
        state = SessionState.CLOSED;
    }

    /**
     * The SDK finishes its log-in activity here; the stand-in log-in starts no activity, so no
     * result is ever its own and false is returned.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Stand-in of the SDK's log-in dialog: signs in to the account in the setting file. When the
     * file cannot be read the session ends CLOSED_LOGIN_FAILED and the error is returned;
     * otherwise it is OPENED and null is returned.
     */
    public IOException open() {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(ACCOUNT_FILE), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            return e;
        }
        account = p;
        state = SessionState.OPENED;
        return null;
    }

    /** The signed-in account, for the me-request; null unless open. */
    Properties getAccount() {
        return account;
    }
}
