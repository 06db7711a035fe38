/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.Request), which is not rebuilt here. The only
 * request is "me": it answers, without network, with the account the session signed in to (see
 * Session and stubs/facebook/account.properties).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Properties;

/** A Graph API request. */
public class Request {

    /** Receives the user of a me-request, null when there is none. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    /** Makes a request for the user that session is signed in as. */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Delivers the user to the callback later on the main thread, as the SDK did. The user is null
     * when the session is not open.
     */
    public void executeAsync() {
        final Properties account = session == null ? null : session.getAccount();
        final GraphUser user = account == null ? null : new GraphUser() {
            public String getId() { return account.getProperty("id"); }
            public String getName() { return account.getProperty("name"); }
            public String getFirstName() { return account.getProperty("first_name"); }
            public String getMiddleName() { return account.getProperty("middle_name"); }
            public String getLastName() { return account.getProperty("last_name"); }
        };
        // Answers without network, unlike the SDK, which sends the request to the Graph API.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(user, new Response());
            }
        });
    }
}
