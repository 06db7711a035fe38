/*
 * Runs a login screen that checks the typed email and password, posts them to the login API on a
 * background thread, and handles the reply on the UI thread through a Handler. On a reply code of
 * 100 it stores login status, the raw reply and the credentials, then finishes. The
 * calling_from_who extra, read in onCreate, decides whether a successful login opens the profile
 * screen or just returns RESULT_OK with the extra echoed back. A Facebook button starts a separate
 * activity for result, and an OK result there also finishes this screen.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.Poster;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityLogin extends Activity{
	private static String TAG="ActivityLogin";
	public static int ACTIVITY_CODE=GlobParams.ACTIVITY_CODE_LOGIN;
    public static String CALLING_FROM_WHO = "CALLING_FROM_WHO";

    TextView facebook_login;
	EditText login_email;
	EditText login_password;
	ScrollView main_view;
	Button login;
	TextView register;
	LinearLayout back;

    /**
     * Stays empty when the screen was opened without a CALLING_FROM_WHO extra, which makes a
     * successful password login open the profile screen.
     */
    String calling_from_who = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		main_view=(ScrollView) findViewById(R.id.main_view);
		login=(Button)findViewById(R.id.login);
		back=(LinearLayout)findViewById(R.id.close_view);
		
		login_email=(EditText)findViewById(R.id.login_email);
		login_password=(EditText)findViewById(R.id.login_password);

        facebook_login = (TextView) findViewById(R.id.login_with_facebook);
		register=(TextView)findViewById(R.id.register);


        register.setOnClickListener(click);
        facebook_login.setOnClickListener(click);
		login.setOnClickListener(click);
		back.setOnClickListener(click);

		// Created before any click can reach login(), which shows it; the handler dismisses it
		// when the reply arrives.
		dialog=new ProgressDialog(this);
		dialog.setMessage(getString(R.string.log_in)+"...");
		Bundle b = getIntent().getExtras();
		if (b!=null && b.containsKey(CALLING_FROM_WHO))
			calling_from_who = b.getString(CALLING_FROM_WHO);

		updateView();
	}
	
	void updateView(){
		login_email.setText(ActMgr.getEmail(this));
		// When an email is already stored, it is prefilled and focus moves straight to the
		// password field.
		if (ActMgr.getEmail(this).length() > 0) login_password.requestFocus();
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.register){
				Intent intent=new Intent(ActivityLogin.this, ActivitySignUp.class);
				startActivity(intent);
				// The sign-up screen replaces this one instead of stacking on top of it.
				finish();
			} else if(v.getId()==R.id.close_view){
				finish();
			} else if(v.getId()==R.id.login){
				login();
			}
            else if (v.getId() == R.id.login_with_facebook){
                Intent i = new Intent(ActivityLogin.this, ActivityFBLoginFragment.class);
                startActivityForResult(i, ActivityFBLoginFragment.ACTIVITY_CODE);
            }
			
		}
	};

	private void login(){
		final String _email=login_email.getText().toString();
		final String _password=login_password.getText().toString();
		if(_email.length()<8 || _email.equals("") || !_email.contains("@") || !_email.contains(".")){
			login_email.requestFocus();
			Toast.makeText(this, getString(R.string.invalid_email_address), Toast.LENGTH_LONG).show();
			return;
		}else{
			Pattern p1 = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);
			Pattern p2 = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);
			Matcher m1 = p1.matcher(_email);
			Matcher m2 = p2.matcher(_email);
			if(!m1.matches() && !m2.matches()){
				login_email.requestFocus();
				Toast.makeText(this, getString(R.string.invalid_email_address), Toast.LENGTH_LONG).show();
				return;
			}
			
		}
		if(_password.length()==0){
			login_password.requestFocus();
			Toast.makeText(this, getString(R.string.please_enter_password), Toast.LENGTH_LONG).show();
			return;
		}

		dialog.show();
		Thread th=new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("EMAIL", _email));
				param.add(new BasicNameValuePair("PASSWORD", _password));
				Poster poster=new Poster();
				String result_string=poster.post(Poster.API_LOGIN,param);
				// If the first field of the reply cannot be parsed as an integer, 999 remains, and
				// the handler treats it like wrong credentials.
				int arg1=999;
				try{
					 arg1=Integer.parseInt(Poster.getPostResult(result_string,0)); 
				}catch(Exception e){
					
				}
				// what=0 marks a login reply, arg1 carries the parsed code, and obj carries the
				// raw reply that setLoginInfo stores on success.
				Message msg=Message.obtain(handler, 0, arg1,0,result_string);
				handler.sendMessage(msg);
			}
		});
		th.start();
	}
	
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				if(dialog.isShowing()) dialog.dismiss();
				// 100 is the only code treated as a successful login.
				if(msg.arg1==100){
					ActMgr.setLoginStatus(GlobParams.YES_VALUE);
                    // Removes the file at the stored profile photo path before the new account's
                    // login info is saved.
                    new File(ActMgr.getProfilePhotoUrl()).delete();
					String result_string=(String)msg.obj;
					ActMgr.setLoginInfo(ActivityLogin.this, result_string);
					// Saves the text currently in the fields, read when the reply is handled
					// rather than when the request was sent.
					ActMgr.setEmail(ActivityLogin.this,login_email.getText().toString());
					ActMgr.setPassword(ActivityLogin.this,login_password.getText().toString());
                    // The profile screen opens only when no caller tag was passed; in either case
                    // this activity sets RESULT_OK and finishes right after.
                    if(calling_from_who.length() <= 0){
                        Intent intent=new Intent(ActivityLogin.this,ActivityProfile.class);
                        startActivityForResult(intent, ActivityProfile.ACTIVITY_CODE);
                    }
                    getIntent().putExtra(CALLING_FROM_WHO, calling_from_who);
                    setResult(RESULT_OK, getIntent());
                    finish();
				}else if(msg.arg1==-1 || msg.arg1==-2 || msg.arg1==-3 || msg.arg1==-4 || msg.arg1==-5){
					Toast.makeText(ActivityLogin.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(ActivityLogin.this, getString(R.string.incorrect_user_or_password), Toast.LENGTH_LONG).show();
					login_password.requestFocus();
				}
				
			}else{
				if(dialog.isShowing()) dialog.dismiss();
				Toast.makeText(ActivityLogin.this, getString(R.string.we_can_not_process_your_request_at_the_moment), Toast.LENGTH_LONG).show();
			}
		};
	};

	ProgressDialog dialog;

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==ActivityFBLoginFragment.ACTIVITY_CODE){
			if(resultCode==RESULT_OK){
				Bundle extras=data.getExtras();
                String register_source = extras.getString("source");
				Log.v("source", register_source);

                // Unlike the password path, the Facebook path never opens the profile screen and
                // sets a result only when a caller tag exists.
                if(calling_from_who.length() > 0){
                    getIntent().putExtra(CALLING_FROM_WHO, calling_from_who);
                    setResult(RESULT_OK, getIntent());
                }
                finish();
			}
		}
	}


    
}
