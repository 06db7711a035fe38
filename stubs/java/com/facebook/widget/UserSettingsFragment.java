/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.widget.UserSettingsFragment), which is not rebuilt
 * here: a support-library Fragment whose view is one log-in/log-out button, built in code. Log-in
 * opens the active session for the stand-in account (see com.facebook.Session); log-out closes it.
 * Either way the status callback is told.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;

/** Facebook log-in button screen part. */
public class UserSettingsFragment extends Fragment {

    private Session.StatusCallback callback = null;
    private Button button = null;

    /** Sets the callback told of each session change the button makes. */
    public void setSessionStatusCallback(Session.StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        button = new Button(getActivity());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Exception error = null;
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                } else {
                    // A closed session is not reopened; a new one becomes active, as in the SDK.
                    if (session == null || session.isClosed()) {
                        session = new Session();
                        Session.setActiveSession(session);
                    }
                    // Opens at once with no dialog, unlike the SDK, whose log-in finishes later in
                    // onActivityResult.
                    error = session.open();
                }
                showState();
                if (callback != null) callback.call(session, session.getState(), error);
            }
        });
        showState();
        return button;
    }

    /** Labels the button by the active session's state. */
    private void showState() {
        Session session = Session.getActiveSession();
        button.setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
    }
}
