/*
 * Signs a user in through the Facebook login fragment and registers the account with the app's
 * server. When the fragment's session callback reports an open session, doRegister shows a
 * progress dialog and requests the user's Graph profile. The profile fields go to send_user_data,
 * which posts them from a worker thread and retries once. The worker passes its outcome to handler
 * on the main thread, which dismisses the dialog and then either stores the account data and
 * finishes with RESULT_OK, or calls error. pDialog and access_token are shared by the callback,
 * the worker and the handler.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.Poster;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.UserSettingsFragment;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityFBLoginFragment extends FragmentActivity
{

	
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_LOGIN_FB;
	
	/**
	 * Intent extra key; when the caller supplies a non-empty value, the result echoes it back
	 * instead of the account fields and no profile screen is opened.
	 */
	public static String CALLING_FROM_WHO = "CALLING_FROM_WHO";
	
	private ProgressDialog pDialog;
	
	private String TAG = "ActivityFBLoginFragment";
	
	/**
	 * Stays empty when the extra is absent; handler tests its length to choose the result branch.
	 */
	private String calling_from_who = "";
	
	private UserSettingsFragment userSettingsFragment;

	/**
	 * Overwritten on every session callback and read later by the worker thread as the
	 * ACCESS_TOKEN parameter.
	 */
	private String access_token = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_login_fragment);
		FragmentManager fm = getSupportFragmentManager();
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
		if(bundle.containsKey(CALLING_FROM_WHO))
		calling_from_who = this.getIntent().getExtras().getString(CALLING_FROM_WHO);
		
		userSettingsFragment = (UserSettingsFragment) fm.findFragmentById(R.id.login_fragment);
		
		// The callback can fire on each session state change, so doRegister itself filters out
		// sessions that are not open and repeat calls.
		userSettingsFragment.setSessionStatusCallback(new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				access_token = session.getAccessToken();
				doRegister(session);
			}
		});
	}
	
	private void doRegister(Session session)
	{
		
		// A showing dialog means a registration is already in flight, so repeat callbacks return
		// here instead of posting twice; handler nulls the field once the outcome arrives.
		if(pDialog != null)
		if(pDialog.isShowing())return;
		
		
		if(session == null)return;
		if(!session.isOpened())return;
		
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.signing_up_please_wait));
		
		pDialog.show();
		
		Request.newMeRequest(session, new Request.GraphUserCallback()
		{

			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				String first_name = "";
				String middle_name = "";
				String last_name = "";
				// Falls back to "Fun user" when the Graph profile has no full name; the other name
				// parts fall back to empty strings.
				String name = "Fun user";
				// A missing user or id sends what=1, which handler treats as a failure and routes
				// to error.
				if(user == null)
				{
					Log.v("user", "null");
					handler.sendEmptyMessage(1);
					return;
				}
				if(user.getId() == null)
				{
					Log.v("user id", "null");
					handler.sendEmptyMessage(1);
					return;
				}
				// Email, gender, country and city are never read from the profile, so they are
				// always posted as empty strings.
				String email = "";
				String gender = "";
				if(user.getFirstName() != null)
				{
					first_name = user.getFirstName();
				}
				if(user.getMiddleName() != null)
				{
					middle_name = user.getMiddleName();
				}
				if(user.getLastName() != null)
				{
					last_name = user.getLastName();
				}
				if(user.getName() != null)
				{
					name = user.getName();
				}
				String in_country = "";
				String in_city = "";
				String source = ActMgr.SOURCE_FACEBOOK;
				String associated_id = user.getId();
				
				send_user_data(email, gender, first_name, middle_name, last_name, name, in_country, in_city, source, associated_id);
				
			}
		}).executeAsync();
		
		
	}
	
	/**
	 * Created as a field initializer on the UI thread, so it is bound to the main looper and can
	 * touch the dialog and start activities for messages sent from the worker.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Dismissed for every outcome; nulling it lets a later doRegister call pass its guard.
			if(pDialog != null)
			{
				pDialog.dismiss();
				pDialog = null;
			}
			
			if(msg.what==0)
			{
				
				// Reads by position, matching the add order in send_user_data: 0 EMAIL, 2 to 4 the
				// name parts, 5 NAME, 8 SOURCE, 9 ASSOCIATED_ID; reordering those adds breaks
				// these reads.
				List<NameValuePair> params = (List<NameValuePair>) msg.obj;
				String email = params.get(0).getValue();
				String name = params.get(5).getValue();
				
				String first_name = params.get(2).getValue();
				String middle_name = params.get(3).getValue();
				String last_name = params.get(4).getValue();
				
				String source = params.get(8).getValue();
				String associated_id = params.get(9).getValue();
				String photo = "https://graph.facebook.com/" + associated_id + "/picture?type=large";
				// arg1 is 100 only when one of the two posts succeeded; otherwise it stays -1 and
				// error runs.
				if(msg.arg1==100)
				{
					ActMgr.setLoginStatus(GlobParams.YES_VALUE);
					File deletable_file = new File(ActMgr.getProfilePhotoUrl());
					deletable_file.delete();
					Toast.makeText(ActivityFBLoginFragment.this, getString(R.string.sign_up_successful) , Toast.LENGTH_LONG).show();
					ActMgr.setEmail(ActivityFBLoginFragment.this, email);
					ActMgr.setName(ActivityFBLoginFragment.this, name);
					ActMgr.setSource(ActivityFBLoginFragment.this, source);
					ActMgr.setAssociatedId(ActivityFBLoginFragment.this, associated_id);
					
					GlobParams.setUserData(ActivityFBLoginFragment.this, "String", ActMgr.KEY_ACC_FIRST_NAME, first_name);
					GlobParams.setUserData(ActivityFBLoginFragment.this, "String", ActMgr.KEY_ACC_MIDDLE_NAME, middle_name);
					GlobParams.setUserData(ActivityFBLoginFragment.this, "String", ActMgr.KEY_ACC_LAST_NAME, last_name);
					GlobParams.setUserData(ActivityFBLoginFragment.this, "String", ActMgr.KEY_ACC_PHOTO, photo);
					
					if(calling_from_who.length() > 0)
					{
						// The activity's own launch intent is reused as the result, so the caller
						// also gets back any extras it sent.
						ActivityFBLoginFragment.this.getIntent().putExtra(CALLING_FROM_WHO, calling_from_who);
						ActivityFBLoginFragment.this.setResult(Activity.RESULT_OK, ActivityFBLoginFragment.this.getIntent());
						ActivityFBLoginFragment.this.finish();
					}
					else
					{
						ActivityFBLoginFragment.this.getIntent().putExtra("email", email);
						ActivityFBLoginFragment.this.getIntent().putExtra("name", name);
						ActivityFBLoginFragment.this.getIntent().putExtra("source", ActMgr.SOURCE_FACEBOOK);
						ActivityFBLoginFragment.this.getIntent().putExtra("associated_id", associated_id);
						ActivityFBLoginFragment.this.setResult(Activity.RESULT_OK, ActivityFBLoginFragment.this.getIntent());
						// finish() does not end this method, so the profile screen is still
						// started afterwards.
						ActivityFBLoginFragment.this.finish();
						
						Intent intent = new Intent(ActivityFBLoginFragment.this, ActivityProfile.class);
						ActivityFBLoginFragment.this.startActivity(intent);
					}
				}
				else
				{
					error();
				}
			}
			else
			{
				error();
			}
		}
	};
	
	private void send_user_data(final String email, final String gender,
			final String first_name, final String middle_name, final String last_name, 
			final String name, final String in_country, final String in_city, String source, String associated_id)
	{

		Thread regRun = new Thread()
		{
			
			
			public void run()
			{
				// Remains -1 unless either attempt returns "100".
				int arg1 = -1;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("EMAIL", email));
				params.add(new BasicNameValuePair("GENDER", gender));
				
				params.add(new BasicNameValuePair("FIRST_NAME", first_name));
				params.add(new BasicNameValuePair("MIDDLE_NAME", middle_name));
				params.add(new BasicNameValuePair("LAST_NAME", last_name));
				
				params.add(new BasicNameValuePair("NAME", name));
				params.add(new BasicNameValuePair("COUNTRY", in_country));
				params.add(new BasicNameValuePair("CITY", in_city));
				params.add(new BasicNameValuePair("SOURCE", source));
				params.add(new BasicNameValuePair("ASSOCIATED_ID", associated_id));
				params.add(new BasicNameValuePair("ACCESS_TOKEN", access_token));
				
				Poster poster = new Poster();
				String s = poster.post(Poster.API_FACEBOOK_LOGIN, params);
				// Success means the value at index 0 of the response is "100"; the uid is then
				// taken from index 2 of the same response.
				if(Poster.getPostResult(s, 0).equals("100"))
				{
					ActMgr.setUid(ActivityFBLoginFragment.this, Poster.getPostResult(s,
						2));
					arg1 = 100;
				}
				else
				{
					// retry the login post once
					s = poster.post(Poster.API_FACEBOOK_LOGIN, params);
					
					if(Poster.getPostResult(s, 0).equals("100"))
					{
						ActMgr.setUid(ActivityFBLoginFragment.this, Poster.getPostResult(s,
								2));
						arg1 = 100;
					}
				}
				
				// what=0 marks a finished post whatever the outcome; the outcome travels in arg1
				// and the posted list travels as obj for handler to read.
				Message msg = Message.obtain(handler, 0, arg1, 0, params);
				handler.sendMessage(msg);
			}
		};
		regRun.start();
	}
	
	/**
	 * Shows a failure toast, closes the active session and clears its token if it is still open,
	 * so a later attempt does not reuse it, and then finishes.
	 */
	private void error()
	{
		Toast.makeText(
				ActivityFBLoginFragment.this,
				getString(R.string.we_can_not_process_your_request_at_the_moment),
				Toast.LENGTH_LONG).show();
		if(Session.getActiveSession() != null
				&& !Session.getActiveSession().isClosed())
		Session.getActiveSession().closeAndClearTokenInformation();
		
		ActivityFBLoginFragment.this.finish();
	}
}
