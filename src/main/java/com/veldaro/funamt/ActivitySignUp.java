/*
 * Registers a new account with an email, password and display name, or hands off to the login
 * screen or the ActivityFBLoginFragment screen. A register tap runs sign_up_go, which checks the
 * fields in order and stops at the first failure with a toast and focus on that field. On success,
 * send_user_data shows a progress dialog and posts eleven name-value pairs on a background thread.
 * That thread hands the params list and a status code to handler, which closes the dialog on the
 * main thread and, for status 100, saves the account through ActMgr and opens the profile screen.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.FindAccount;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivitySignUp extends Activity {
	public EditText txtName;
	public EditText password;
	public EditText confirm_password;
	public LinearLayout back;
	public Button btnRegister;
	/**
	 * Holds the email of the latest submission that passed every check; the "already registered"
	 * dialog passes it to the login screen under the key "EMAIL".
	 */
	public String strEmail;
	TextView facebook_connect, login;
	/**
	 * Created by send_user_data and cleared by handler once the reply arrives.
	 */
	private ProgressDialog pDialog;
	private EditText login_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		// Find ui elements
		login_email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.txtb_reg_pwd);
		confirm_password = (EditText) findViewById(R.id.txtb_reg_confirmpwd);
		txtName = (EditText) findViewById(R.id.txtb_reg_shownname);
		btnRegister = (Button) findViewById(R.id.register);
		back = (LinearLayout) findViewById(R.id.close_view);
		facebook_connect = (TextView) findViewById(R.id.facebook_connect);
		login = (TextView) findViewById(R.id.login);
		facebook_connect.setOnClickListener(click);
		btnRegister.setOnClickListener(click);
		back.setOnClickListener(click);
		login.setOnClickListener(click);
		// Pre-fills the email field only when the account string from FindAccount contains
		// "@gmail"; otherwise the field keeps its layout value.
		if (FindAccount.getAccount(this).contains("@gmail"))
			login_email.setText(FindAccount.getAccount(this));
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.close_view:
				finish();
				break;
			case R.id.login:
				Intent native_login = new Intent(ActivitySignUp.this,
						ActivityLogin.class);
				startActivity(native_login);
				finish();
				break;
			case R.id.register:
				sign_up_go();

				break;
			case R.id.facebook_connect:
				Intent fb_login_intent = new Intent(ActivitySignUp.this,
						ActivityFBLoginFragment.class);
				// The request code lets onActivityResult pick out the reply from this screen.
				startActivityForResult(fb_login_intent,
						ActivityFBLoginFragment.ACTIVITY_CODE);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Runs on the main thread, so dialogs, toasts and screen changes stay off the registration
	 * thread. Every message from send_user_data has what 0, and arg1 is 100 for a new account, 101
	 * for an email already in use, or -1 for any other reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// The dismiss is wrapped so that a missing or already closed dialog does not stop
				// the reply from being handled.
				try {
					pDialog.dismiss();
					pDialog = null;
				} catch (Exception e) {
				}
				@SuppressWarnings("unchecked")
				List<NameValuePair> params = (List<NameValuePair>) msg.obj;
				// These indices follow the order in which send_user_data adds the pairs: 0 EMAIL,
				// 1 PASSWORD, 6 NAME, 9 SOURCE, 10 ASSOCIATED_ID. Reordering those adds breaks
				// these reads.
				String email = params.get(0).getValue();
				String password = params.get(1).getValue();
				String name = params.get(6).getValue();
				String source = params.get(9).getValue();
				String associated_id = params.get(10).getValue();
				if (msg.arg1 == 100) {
					// Login status and credentials are stored before ActivityProfile starts, and
					// finish removes this screen from the back stack.
					ActMgr.setLoginStatus(GlobParams.YES_VALUE);
					Toast.makeText(ActivitySignUp.this,
							getString(R.string.sign_up_successful),
							Toast.LENGTH_LONG).show();
					ActMgr.setEmail(ActivitySignUp.this, email);
					ActMgr.setPassword(ActivitySignUp.this, password);
					ActMgr.setName(ActivitySignUp.this, name);
					ActMgr.setSource(ActivitySignUp.this, source);
					ActMgr.setAssociatedId(ActivitySignUp.this, associated_id);					
					Intent intent = new Intent(ActivitySignUp.this,
							ActivityProfile.class);
					startActivity(intent);
					finish();

				} else if (msg.arg1 == 101) {
					String message = getString(R.string.email_has_been_registered);
					String login = getString(R.string.log_in);
					String cancel = getString(R.string.cancel);
					// The positive button opens the login screen with the submitted email and
					// closes this screen; the negative one only closes the dialog so the form can
					// be edited.
					DialogInterface.OnClickListener okBtnOnClick = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Bundle bundle = new Bundle();
							bundle.putString("EMAIL", strEmail);
							Intent intent = new Intent(ActivitySignUp.this,
									ActivityLogin.class);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
					};
					DialogInterface.OnClickListener cancelBtnOnClick = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};

					final AlertDialog dialog = new AlertDialog.Builder(
							ActivitySignUp.this).setCancelable(false)
							.setMessage(message)
							.setPositiveButton(login, okBtnOnClick)
							.setNegativeButton(cancel, cancelBtnOnClick).create();
					dialog.show();

				} else
					Toast.makeText(ActivitySignUp.this,
							getString(R.string.we_can_not_process_your_request_at_the_moment),
							Toast.LENGTH_LONG).show();
			} else {
				pDialog.dismiss();
				pDialog = null;
				Toast.makeText(
						ActivitySignUp.this,
						getString(R.string.we_can_not_process_your_request_at_the_moment),
						Toast.LENGTH_LONG).show();
			}
		};
	};

	private void sign_up_go() {

		String sEmail = login_email.getText().toString();
		String sPassword = password.getText().toString();
		String sRepassword = confirm_password.getText().toString();
		String sName = txtName.getText().toString();
		// email must be correct

		if (sEmail.length() < 8 || sEmail.equals("") || !sEmail.contains("@")
				|| !sEmail.contains(".")) {
			login_email.requestFocus();
			Toast.makeText(
					ActivitySignUp.this,
					getString(R.string.invalid_email_address),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			Pattern ptn = Pattern
					.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+([\\w\\-]+\\.)+[\\w\\-]+",
							Pattern.CASE_INSENSITIVE);
			Pattern ptn2 = Pattern.compile(
					"[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",
					Pattern.CASE_INSENSITIVE);
			if (!ptn.matcher(sEmail).matches()) {
				if (!ptn2.matcher(sEmail).matches()) {
					login_email.requestFocus();
					Toast.makeText(
							ActivitySignUp.this,
							getString(R.string.invalid_email_address),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		// password must have 6 characters
		if (sPassword.length() < 6 || sPassword.equals("")) {
			password.requestFocus();
			Toast.makeText(
					ActivitySignUp.this,
					getString(R.string.password_must_be_more_than_6_characters),
					Toast.LENGTH_LONG).show();
			return;
		}
		// confirm password
		if (!sRepassword.equals(sPassword)) {
			confirm_password.requestFocus();
			Toast.makeText(ActivitySignUp.this,
					getString(R.string.password_does_not_match),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Name must not have space and must be a string with length of 3..24
		// characters
		Pattern patt = Pattern.compile("[a-zA-Z0-9]{3,24}",
				Pattern.CASE_INSENSITIVE);
		// matches() tests the whole string, so the name must be 3 to 24 ASCII letters or digits
		// and nothing else: "bob42" passes, while "bo" and "bob smith" fail.
		Matcher mat = patt.matcher(sName);
		if (!mat.matches()) {

			txtName.requestFocus();
			Toast.makeText(ActivitySignUp.this,
					getString(R.string.name_must_be_english_characters_and_numbers),
					Toast.LENGTH_LONG).show();
			return;
		}
		// strEmail is set only after every check passes, just before the request is sent.
		strEmail = sEmail;
		// Native sign-up fills only email, password, name and SOURCE_NATIVE; the other seven
		// fields are sent as empty strings but keep their slots, so handler's indices still line
		// up.
		send_user_data(sEmail, sPassword, "", "", "", "", sName, "", "",
				ActMgr.SOURCE_NATIVE, "");
	}

	/**
	 * Shows the progress dialog on the calling thread, then builds the pairs and posts them to
	 * Poster.API_REGISTER on a new thread so the network call stays off the main thread.
	 */
	void send_user_data(final String email, final String password,
			final String gender, final String first_name,
			final String middle_name, final String last_name,
			final String name, final String in_country, final String in_city,
			final String source, final String associated_id) {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.signing_up_please_wait));
		pDialog.show();
		Thread regRun = new Thread() {
			public void run() {
				// Populate registration params;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("EMAIL", email));
				params.add(new BasicNameValuePair("PASSWORD", password));
				params.add(new BasicNameValuePair("GENDER", gender));
				params.add(new BasicNameValuePair("FIRST_NAME", first_name));
				params.add(new BasicNameValuePair("MIDDLE_NAME", middle_name));
				params.add(new BasicNameValuePair("LAST_NAME", last_name));
				params.add(new BasicNameValuePair("NAME", name));
				params.add(new BasicNameValuePair("COUNTRY", in_country));
				params.add(new BasicNameValuePair("CITY", in_city));
				params.add(new BasicNameValuePair("SOURCE", source));
				params.add(new BasicNameValuePair("ASSOCIATED_ID", associated_id));
				Poster poster = new Poster();
				String result = poster.post(Poster.API_REGISTER, params);
				Log.v("r", result);
				int arg1 = -1;
				// Field 0 of the reply, as read by Poster.getPostResult, is the status. On "100",
				// field 2 is stored as the user id on this thread, before handler stores the rest
				// of the account.
				if (Poster.getPostResult(result, 0).equals("100")) {
					ActMgr.setUid(ActivitySignUp.this,
							Poster.getPostResult(result, 2));
					arg1 = 100;
				} else if (Poster.getPostResult(result, 0).equals("101")) {
					arg1 = 101;
				}
				// The same params list travels as msg.obj, so handler can recover the submitted
				// values without reading the form again.
				Message msg = Message
						.obtain(ActivitySignUp.this.handler, 0, arg1, 0, params);
				ActivitySignUp.this.handler.sendMessage(msg);
			}
		};
		regRun.start();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActivityFBLoginFragment.ACTIVITY_CODE) {
			if (resultCode == RESULT_OK) {
				// Only a RESULT_OK reply closes this screen, after logging its source extra; a
				// cancelled result leaves the form open.
				String register_source = data.getExtras().getString("source");
				Log.v("source", register_source);
				finish();
			}
		}

	}

}
