package com.veldaro.funamt;

import android.app.Application;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.http.AsyncHttpClient;

/** Class for maintaining single network client and app instance */
public class App extends Application {
    /**
     * Set in onCreate, so these getters return null until the Application has been created.
     */
    private static App sApp = null;
	private static boolean sIsAdmin = false;
	private static AsyncHttpClient sHttpClient = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        sHttpClient = new AsyncHttpClient();
        // All requests share one client, capped at 30 concurrent connections.
        sHttpClient.setMaxConnections(30);
    }

    /** Returns the application instance */
    public static synchronized App getApplication() {
        return sApp;
    }

    /** Returns the single network client */
    public static synchronized AsyncHttpClient getHttpClient() {
        return sHttpClient;
    }
	
	/** Whether the device is flagged as admin or not */
	public static synchronized boolean isAdmin() {
		return sIsAdmin;
	}
	
	/** Sets the admin-state of the device; only applied while logged in */
	public static synchronized void setAdmin(boolean isAdmin) {
		// Calls made while logged out are ignored, and the previous flag is kept.
		if(ActMgr.getLoginStatus()) sIsAdmin = isAdmin;
	}
}
