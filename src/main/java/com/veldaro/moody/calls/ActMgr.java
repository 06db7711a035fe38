/*
 * Keeps the signed-in account's details in per-user storage through GlobParams, one string key per
 * field, and decides how the user logs in. Getters read a key, and most turn null into an empty
 * string. Setters write a key and report false only when the write throws. The stored source value
 * picks the login path: FACEBOOK relies on the active Facebook session and the Facebook login
 * screen, while any other value relies on the stored uid, password and login flag and on posting
 * email and password to the login API. A successful native login passes the server's reply to
 * setLoginInfo, which fills the profile keys, and updateProfile uses that same login to recover
 * from a "210" reply and retry once.
 */
package com.veldaro.moody.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldaro.funamt.ActivityFBLoginFragment;
import com.veldaro.funamt.ActivityLogin;
import com.veldaro.funamt.App;
import com.veldaro.moody.facilities.Poster;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActMgr {

    /**
     * Holds a string flag rather than a boolean; getLoginStatus treats only a value equal to
     * GlobParams.YES_VALUE as logged in.
     */
    public static String KEY_LOGIN_STATUS ="KEY_LOGIN_STATUS";

    /**
     * Storage keys for GlobParams user data; each getter and setter below pairs with one of them,
     * and setLoginInfo writes the first-name, middle-name, last-name, gender, birthday and photo
     * keys directly.
     */
    public static String KEY_ACC_UID ="KEY_ACC_UID";
    public static String KEY_ACC_EMAIL ="KEY_ACC_EMAIL";
    public static String KEY_ACC_NAME ="KEY_ACC_NAME";
    public static String KEY_ACC_LAST_NAME ="KEY_ACC_LAST_NAME";
    public static String KEY_ACC_MIDDLE_NAME ="KEY_ACC_MIDDLE_NAME";
    public static String KEY_ACC_FIRST_NAME ="KEY_ACC_FIRST_NAME";
    public static String KEY_ACC_GENDER ="KEY_ACC_GENDER";
    public static String KEY_ACC_MOOD_MESSAGE ="KEY_ACC_MOOD_MESSAGE";

    public static String KEY_ACC_BIRTHDAY ="KEY_ACC_BIRTHDAY";
    public static String KEY_ACC_PHOTO ="KEY_ACC_PHOTO";
    public static String KEY_ACC_PASSWORD ="KEY_ACC_PASSWRD";

    public static String KEY_ACC_SOURCE ="KEY_ACC_SOURCE";
    public static String KEY_ACC_ASSOCIATED_ID ="KEY_ACC_ASSOCIATED_ID";

    public static String FIELD_MOOD_MESSAGE ="mood_message";
    public static String FIELD_NICK_NAME ="str_name";
    public static String FIELD_GENDER ="gender";
    public static String FIELD_BIRTHDAY ="birthday";
    public static String FIELD_PROFILE_PHOTO_STATUS ="profile_picture_status";

    /**
     * Values expected under KEY_ACC_SOURCE; only SOURCE_FACEBOOK is compared in this class, so any
     * other value, an empty one included, takes the native login path.
     */
    public static String SOURCE_NATIVE ="NATIVE";
    public static String SOURCE_FACEBOOK ="FACEBOOK";

    // login status
    public static boolean getLoginStatus(){
        // Reads through the application object instead of a caller context, so the flag can be
        // checked from anywhere.
        String login_status =GlobParams.getUserData(App.getApplication(), "String", KEY_LOGIN_STATUS);

        return login_status.equals(GlobParams.YES_VALUE);
    }

    public static void setLoginStatus(String status){
        GlobParams.setUserData(App.getApplication(), "String", KEY_LOGIN_STATUS, status);
    }

    // uid
    public static String getUid(Context context){
        return GlobParams.getUserData(context, "String", KEY_ACC_UID);
    }

    public static String getProfilePhotoUrl(){
        // Builds the path by joining the thumbnail directory and the uid, e.g. a uid of 42 gives
        // thnailDir() followed by 42.jpg; nothing checks that the file exists.
        return GlobParams.thnailDir() + getUid(App.getApplication()) + ".jpg";
    }

    /**
     * Returns false only if GlobParams.setUserData throws; each boolean setter below follows the
     * same pattern.
     */
    public static boolean setUid(Context context, String u_id){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_UID, u_id);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // email
    public static String getEmail(Context context){
        // Null from storage becomes an empty string so callers such as autoLogin can test length
        // directly; the other string getters except getUid do the same.
        String email =GlobParams.getUserData(context, "String", KEY_ACC_EMAIL);
        if(email == null)
            email ="";
        return email;
    }

    public static boolean setEmail(Context context, String email){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_EMAIL, email);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // name
    public static String getName(Context context){
        String name =GlobParams.getUserData(context, "String", KEY_ACC_NAME);
        if(name == null)
            name ="";
        return name;
    }

    public static boolean setName(Context context, String name){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_NAME, name);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // mood message
    public static String getMoodMsg(Context context){
        String msg =GlobParams.getUserData(context, "String", KEY_ACC_MOOD_MESSAGE);
        if(msg == null)
            msg ="";
        return msg;
    }

    public static boolean setMoodMsg(Context context, String msg){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_MOOD_MESSAGE, msg);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // NATIVE ||  FACEBOOK
    public static String getSource(Context context){
        String source_name =GlobParams.getUserData(context, "String", KEY_ACC_SOURCE);
        if(source_name == null)
            source_name ="";
        return source_name;
    }

    public static boolean setSource(Context context, String source_name){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_SOURCE, source_name);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // associated id returned by the server on login
    public static String getAssociatedId(Context context){
        String associated_id =GlobParams.getUserData(context, "String", KEY_ACC_ASSOCIATED_ID);
        if(associated_id == null)
            associated_id ="";
        return associated_id;
    }

    public static boolean setAssociatedId(Context context, String associated_id){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_ASSOCIATED_ID, associated_id);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    // password
    public static String getPassword(Context context){
        String pass =GlobParams.getUserData(context, "String", KEY_ACC_PASSWORD);
        if(pass == null)
            pass ="";

        return pass;
    }

    // returns the stored password, same as getPassword()
    public static String getCryptedPassword(Context context){
        String pass =GlobParams.getUserData(context, "String", KEY_ACC_PASSWORD);
        if(pass == null)
            pass ="";

        return pass;
    }

    public static boolean setPassword(Context context, String pwd){
        boolean result =true;

        try{
            GlobParams.setUserData(context, "String", KEY_ACC_PASSWORD, pwd);
        }catch(Exception e){
            result =false;
        }

        return result;
    }

    /**
     * Same check with no caller tag, so no CALLING_FROM_WHO extra is added to the login intent.
     */
    public static boolean checkLogin(Context context, boolean start_login_activity, int activity_code){
        return checkLogin(context, start_login_activity, activity_code, "");
    }

    // activity_code:  setResult  call함수로 돌아간다.
    //                activity_code==-1  이면 새로 Activity 지정한다.
    public static boolean checkLogin(Context context, boolean start_login_activity, int activity_code, String call_from_who){
        // Starts true and is cleared only on the failure branches; a non-Facebook user with uid,
        // password and login flag all present keeps true without any server call.
        boolean result =true;

        String source ="";
        Session session = null;
        source =getSource(context);
        if(source.equals(SOURCE_FACEBOOK)){

            // A Facebook user counts as logged in only when there is an active session, it is
            // open, and the stored login flag is also set; the assignment that follows therefore
            // leaves result true.
            session = Session.getActiveSession();
            if(session != null && session.isOpened() && getLoginStatus())
                result =result && session.isOpened();
            else{
                result =false;
                if(start_login_activity){
                    Intent intent = new Intent(context, ActivityFBLoginFragment.class) ;

                    // The tag is added only when it is non-null and non-empty.
                    if(call_from_who != null && call_from_who.length() >0){
                        intent.putExtra(ActivityFBLoginFragment.CALLING_FROM_WHO, call_from_who);
                    }

                    // Only -1 is special; any other value opens the screen for a result with
                    // ActivityFBLoginFragment.ACTIVITY_CODE rather than activity_code itself, and
                    // the cast requires context to be an Activity.
                    if(activity_code==-1){
                        context.startActivity(intent);
                    }
                    else ((Activity)context).startActivityForResult(intent, ActivityFBLoginFragment.ACTIVITY_CODE);
                }
            }

        }

        else if(getUid(context).length() <= 0 || !getLoginStatus() || getPassword(context).length() <=0){
            // Native login fails if the uid or the password is empty or the login flag is not
            // YES_VALUE; any one of the three is enough.
            result =false;
            if(start_login_activity){
                Intent intent = new Intent(context, ActivityLogin.class);

                if(call_from_who != null && call_from_who.length() >0){
                    // The native login screen gets the tag under the same extra key as the
                    // Facebook path.
                    intent.putExtra(ActivityFBLoginFragment.CALLING_FROM_WHO, call_from_who);
                }

                // As above, a code other than -1 opens ActivityLogin for a result with
                // ActivityLogin.ACTIVITY_CODE and needs an Activity context.
                if(activity_code==-1){
                    context.startActivity(intent);
                }

                else ((Activity)context).startActivityForResult(intent, ActivityLogin.ACTIVITY_CODE);
            }
        }

        return result;
    }

    // FALSE : 로그인 실패, 새로 회원가입 프로세스를 진행해야 한다.
    public static boolean autoLogin(Context context){
        boolean result =false;

        String source ="";
        source =getSource(context);
        if(source.equals(SOURCE_FACEBOOK)){

            // The Facebook path only launches the login screen in a new task and returns false
            // right away; the outcome of that login is not reported here.
            Intent intent = new Intent(context, ActivityFBLoginFragment.class) ;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        else{
            String email =getEmail(context);
            String pass =getPassword(context);

            // Without both a stored email and a stored password there is nothing to post, so this
            // returns false before any network call.
            if(email.length() ==0 || pass.length() ==0) return false;

            List<NameValuePair> param_list = new ArrayList<NameValuePair>();
            param_list.add(new BasicNameValuePair("EMAIL", email));
            param_list.add(new BasicNameValuePair("PASSWORD", pass));

            Poster poster =new Poster();

            // Posts EMAIL and PASSWORD to the login API; field 0 of the reply is the status code,
            // and only "100" counts as success.
            String poster_result =poster.post(Poster.API_LOGIN, param_list);
            boolean login_result =false;

            String login_code =Poster.getPostResult(poster_result, 0);
            if(login_code.equals("100")) login_result =true;

            if(login_result){
                result =true;
                // On success the whole reply is stored via setLoginInfo, which overwrites uid,
                // names, source, associated id and the admin flag; a failed login leaves stored
                // data unchanged.
                setLoginInfo(context, poster_result);
            }

            else result =false;

        }

        return result;
    }

    // on "210" from the server, logs in again and retries once
    public static boolean updateProfile(Context context, String key, String value, String profile_photo_filename){
        boolean result = false;

        // The profile change is sent as a single KEY and VALUE pair.
        Map<String, String> param_list = new HashMap<String, String>();
        param_list.put("KEY", key);
        param_list.put("VALUE", value);

        Map<String, File> files =null;

        // A photo is attached only for a non-empty filename, under the part name
        // profile_photo.jpg; otherwise files stays null.
        if(profile_photo_filename !=null && profile_photo_filename.length() >0 ){
            files = new HashMap<String, File>();
            files.put("profile_photo.jpg", new File(profile_photo_filename));
        }

        String result_msg =Poster.post(Poster.API_UPDATE_PROFILE, param_list, files);
        boolean res =false;
        // The reply is compared as a whole string: "100" is success, "210" triggers the re-login
        // path, and any other reply returns false.
        if(result_msg.equals("100")) result =true;

        else if(result_msg.equals("210")){
            // autoLogin returns false for Facebook users, so for them a "210" reply ends in false
            // without a retry.
            res =ActMgr.autoLogin(context);
            if(res){
                try {
                    // The retry happens once, through the overload with a fourth null argument,
                    // reusing the same parameters and file map.
                    result_msg =Poster.post(Poster.API_UPDATE_PROFILE, param_list, files, null);
                } catch (IOException | InterruptedException e) {
                    // If the retry throws, result_msg still holds "210", so the check below yields
                    // false; an interruption is re-flagged on the thread so callers can still see
                    // it.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                }
                if(result_msg.equals("100")) result =true;
                else result =false;
            }
            else result = false;
        }

        else result =false;

        return result;
    }

    /**
     * Expects the login reply in autoLogin's layout: field 1 uid, 2 name, 3 to 5 first, middle and
     * last name, 6 gender, 7 birthday, 8 mood message, 9 photo, 10 source, 11 associated id and 12
     * role.
     */
    public static void setLoginInfo(Context context, String poster_result){
        setUid(context, Poster.getPostResult(poster_result, 1));
        setName(context, Poster.getPostResult(poster_result, 2));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_FIRST_NAME, Poster.getPostResult(poster_result, 3));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_MIDDLE_NAME, Poster.getPostResult(poster_result, 4));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_LAST_NAME, Poster.getPostResult(poster_result, 5));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_GENDER, Poster.getPostResult(poster_result, 6));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_BIRTHDAY, Poster.getPostResult(poster_result, 7));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_MOOD_MESSAGE, Poster.getPostResult(poster_result, 8));
        GlobParams.setUserData(context, "String", ActMgr.KEY_ACC_PHOTO, Poster.getPostResult(poster_result, 9));
        ActMgr.setSource(context, Poster.getPostResult(poster_result, 10));
        ActMgr.setAssociatedId(context, Poster.getPostResult(poster_result, 11));

        // The admin flag is set only when field 12 is exactly ADMIN and is cleared otherwise, so
        // each stored login resets it.
        if(Poster.getPostResult(poster_result, 12).equals("ADMIN")) App.setAdmin(true);
        else App.setAdmin(false);
    }

}
