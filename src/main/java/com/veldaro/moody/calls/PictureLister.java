/*
 * Wraps the app's calls to server endpoints for picture and video feeds, comments, likes, shares,
 * notifications, abuse reports, memes and admin review. Every method is static and follows one
 * path: read the account uid from GlobParams or ActMgr, build a list of form pairs, post it
 * through a new Poster to one endpoint constant, then either return the raw reply or parse it with
 * SerializedPhpParser and pull out one entry such as "list". No state is kept between calls. The
 * public string constants hold key names, and most map methods end with a filled map, an empty map
 * or null.
 */
package com.veldaro.moody.calls;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.veldaro.funamt.App;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.facilities.SerializedPhpParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PictureLister {

	/**
	 * Key names for a picture record, one literal key string per constant. Several groups below
	 * reuse the same strings, such as "_id", so constants from different groups compare equal and
	 * can be used interchangeably as keys.
	 */
	public static String _ID 						= "_id";
	public static String PICTURE 					= "picture";
	public static String TITLE 						= "title";
	public static String MOOD_MESSAGE 				= "mood_message";
	public static String FEELING 					= "feeling";
	public static String CATEGORY 					= "category";
	public static String DISTRIBUTER_UID 			= "distributer_uid";
	public static String DISTRIBUTER_NAME 			= "distributer_name";
	public static String WHEN_DISTRIBUTED 			= "when_distributed";
	public static String DISTRIBUTER_IP 			= "distributer_ip";
	public static String CMT_COUNT 					= "cmt_count";
	public static String LIKE_COUNT 				= "like_count";
	public static String VIEW_COUNT 				= "view_count";
	public static String SHARE_COUNT 				= "share_count";
	public static String VISIBILITY 				= "visibility";
	public static String IS_MEME 					= "is_meme";
	public static String REJECT_REASON				= "reason_rejected";
	public static String DIRECT_LINK_FULL 			= "i_direct_link";
	public static String DIRECT_LINK_THN 			= "t_direct_link";
	public static String IS_SPONSORED 				= "is_sponsored";
	public static String SPONSORED_LINK				= "sponsored_link";
	public static String NUM_OF_PICS 				= "num_of_pics";
	public static String FILE_TYPE 					= "file_type";
	public static String IMAGE_WIDTH 				= "image_width";
	public static String IMAGE_HEIGHT 				= "image_height";
	public static String PROFILE_PHOTO				= "profile_photo";
	public static String HOT 						= "hot";
	public static String TRENDING 					= "trending";
	
	//sorting order
	public static String ORDER_AZ 					= "AZ";
	/**
	 * getList and getPersonalThings send whatever order string they receive as the ORDER pair.
	 * They do not check it against these two values.
	 */
	public static String ORDER_ZA 					= "ZA";
	
	//Category
	public static String CATEGORY_NEWEST 			= "NEWEST";
	/**
	 * getList sends its category argument unchanged as CATEGORY, so these codes reach the server
	 * only when a caller passes them in.
	 */
	public static String CATEGORY_HOT 				= "HOT";
	public static String CATEGORY_TRENDING 			= "TRENDING";
	
	//category list
	public static String CATEGORY_ID				= "_id";
	/**
	 * CATEGORY_ID holds the same "_id" string as the other id constants in this class, so a map
	 * keyed by one is read the same way by the others.
	 */
	public static String CATEGORY_NAME 				= "category_name";
	public static String CATEGORY_CODE 				= "category_code";
	public static String CATEGORY_WHERE_ICON 		= "where_icon";
	public static String CATEGORY_ICON_NAME 		= "icon_name";
	
	//current live wall
	public static String LIVEWALL_ID 				= "_id";
	/**
	 * LIVEWALL_UID, NOTIFY_UID, USER_UID and ABUSE_REPORT_UID all hold "u_id". LIVEWALL_WHEN
	 * shares "_when" with CMT_TIME.
	 */
	public static String LIVEWALL_UID 				= "u_id";
	public static String LIVEWALL_WHO 				= "_who";
	public static String LIVEWALL_PICTURE 			= "_picture";
	public static String LIVEWALL_WHEN 				= "_when";
	public static String LIVEWALL_ACTION 			= "_action";
	public static String LIVEWALL_DEVICE 			= "device";
	
	//multis pics
	public static String MULTI_PICS_ID 				= "_id";
	/**
	 * The two link keys, the visibility key and the sponsored-link key repeat the strings of the
	 * picture keys above, so an entry holding those fields can be read with either set.
	 */
	public static String MULTI_PICS_PIC_ID 			= "picture_id";
	public static String MULTI_PICS_NAME 			= "picture_name";
	public static String MULTI_PIC_I_LINK 			= "i_direct_link";
	public static String MULTI_PIC_T_LINK 			= "t_direct_link";
	public static String MULTI_PIC_VISIBILITY 		= "visibility";
	public static String MULTI_PIC_SPONSORED_LINK 	= "sponsored_link";
	
	//who likes
	public static String WHO_LIKES_ID 				= "_id";
	/**
	 * WHO_LIKES_PICTURE, CMT_PICTURE, NOTIFY_PICTURE and MEME_LIST_PICTURE all hold the plain
	 * string "picture".
	 */
	public static String WHO_LIKES_STATUS 			= "_status";
	public static String WHO_LIKES_PICTURE 			= "picture";
	
	//comment
	public static String CMT_ID 					= "_id";
	/**
	 * CMT_TIME is "_when", the same string as LIVEWALL_WHEN and not the WHEN_DISTRIBUTED key.
	 * CMT_READ is "read", not the "read_status" used for notifications.
	 */
	public static String CMT_PICTURE 				= "picture";
	public static String CMT_FROM_NAME				= "from_name";
	public static String CMT_FROM_UID 				= "from_uid";
	public static String CMT_TO_NAME 				= "to_name";
	public static String CMT_TO_UID 				= "to_uid";
	public static String CMT_MESSAGE 				= "message";
	public static String CMT_REPLY_TO 				= "reply_to";
	public static String CMT_READ 					= "read";
	public static String CMT_TIME 					= "_when";
	public static String CMT_LIKES 					= "likes";
	public static String CMT_DISLIKES 				= "dislikes";
	public static String CMT_LIKE_STATUS 			= "like_status";
	
	//notification
	public static String NOTIFY_ID 					= "_id";
	/**
	 * NOTIFY_READ_STATUS uses "read_status", while the comment key CMT_READ uses "read".
	 * NOTIFY_IMAGE_URL shares "image_url" with the meme and abuse report image keys.
	 */
	public static String NOTIFY_PICTURE 			= "picture";
	public static String NOTIFY_ACTION 				= "action";
	public static String NOTIFY_LAST_ACT_UID 		= "last_act_uid";
	public static String NOTIFY_LAST_ACT_NAME 		= "last_act_name";
	public static String NOTIFY_TOTAL_NUM 			= "total_num";
	public static String NOTIFY_LAST_UPDATE 		= "last_update";
	public static String NOTIFY_UID 				= "u_id";
	public static String NOTIFY_READ_STATUS 		= "read_status";
	public static String NOTIFY_IMAGE_URL 			= "image_url";
	
	//meme picture list
	public static String MEME_LIST_ID 				= "_id";
	/**
	 * MEME_LIST_DISTRIBUTER_UID holds "distributer_id", while DISTRIBUTER_UID above holds
	 * "distributer_uid". The two keys do not match the same field.
	 */
	public static String MEME_LIST_PICTURE 			= "picture";
	public static String MEME_LIST_TITLE 			= "title";
	public static String MEME_LIST_MEME_TITLE 		= "meme_title";
	public static String MEME_LIST_TOP_TEXT 		= "top_text";
	public static String MEME_LIST_BOTTOM_TEXT 		= "bottom_text";
	public static String MEME_LIST_DISTRIBUTER_UID 	= "distributer_id";
	public static String MEME_LIST_DISTRIBUTER_NAME = "distributer_name";
	public static String MEME_LIST_SHARE_COUNT 		= "share_count";
	public static String MEME_LIST_IMAGE_URL 		= "image_url";
	public static String MEME_LIST_IMAGE_URL_FULL 	= "image_url_full";
	
	//users info
	public static String USER_UID					= "u_id";
	/**
	 * USER_PERSON_NAME maps to "str_name". USER_MOOD_MESSAGE shares "mood_message" with
	 * MOOD_MESSAGE.
	 */
	public static String USER_PERSON_NAME			= "str_name";
	public static String USER_ASSOCIATED_ID			= "associated_id";
	public static String USER_MOOD_MESSAGE			= "mood_message";
	
	//abuse report
	public static String ABUSE_REPORT_ID 			= "_id";
	/**
	 * ABUSE_REPORT_TIME is "_time", unlike the "_when" used by the comment and live wall keys.
	 * ABUSE_REPORT_CMT_ID is "comment_id", not a "cmt" form.
	 */
	public static String ABUSE_REPORT_TYPE 			= "type";
	public static String ABUSE_REPORT_REASON 		= "reason";
	public static String ABUSE_REPORT_PICTURE_ID 	= "picture_id";
	public static String ABUSE_REPORT_CMT_ID 		= "comment_id";
	public static String ABUSE_REPORT_UID 			= "u_id";
	public static String ABUSE_REPORT_STATUS 		= "status";
	public static String ABUSE_REPORT_TEXT 			= "_text";
	public static String ABUSE_REPORT_TIME 			= "_time";
	public static String ABUSE_REPORT_IMAGE_URL 	= "image_url";
	
	//uid sent when not logged in
	public static String DEFAULT_PARAMS_NO_UID = "no_uid";
	
	/**
	 * Fetches one page of the picture feed. The uid comes from stored account data, and
	 * last_number and order go through unchanged. The parsed reply's "list" entry is returned.
	 * This method sets the pattern that most map methods below repeat.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Map getList(String category, String last_number, String order){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		// Either test alone switches to the placeholder. For example, a stored uid "42" with
		// getLoginStatus() false still sends "no_uid".
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("CATEGORY", category));
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("ORDER", order));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_PICTURES, params);
		// Starts as an empty map so that the "212" branch below can return it untouched. Only a
		// successful cast in the try block replaces it.
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			// The reply must parse to a map whose "list" entry is also a map. Any other shape
			// throws ClassCastException and goes to the catch. A missing "list" key gives null,
			// and a cast of null succeeds, so null is returned without the fallback running.
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				// Fallback when parsing fails: read the reply's first field through
				// Poster.getPostResult. If it is exactly "212", the empty map is kept, so callers
				// get an empty result rather than null. Any other value, or an exception while
				// reading the field, makes the method return null.
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Same flow as getList, posted to API_GET_PERSONAL_THINGS. what_things travels in the CATEGORY
	 * slot, and the profile owner's uid is added as PERSONAL_UID. The caller's own UID still falls
	 * back to the placeholder when the user is logged out.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Map getPersonalThings(String what_things, String personal_uid, String last_number, String order){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("CATEGORY", what_things));
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("ORDER", order));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("PERSONAL_UID", personal_uid));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_PERSONAL_THINGS, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				// Same three outcomes as getList: the parsed list, an empty map when the first
				// field is "212", or null for anything else.
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	* 
	* @param picture
	* @return
	* 		-2: not login
	* 		-1: request failed
	* 		"100": liked!
	* 
	* e.g. PictureLister.likeSomething("150.jpg", YourActivityContext);
	*/
	public static String likeSomething(String picture, Context context){
		//login check
		if(!ActMgr.checkLogin(context, true, -1)){
			// checkLogin runs before anything is posted. When it returns false, the call ends with
			// "-2" and no request is sent.
			return "-2";
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PICTURE", picture));
		// Email, name and uid are all read from ActMgr with the caller's context at call time, so
		// they reflect the account as stored right now.
		params.add(new BasicNameValuePair("EMAIL", ActMgr.getEmail(context)));
		params.add(new BasicNameValuePair("NAME", ActMgr.getName(context)));
		params.add(new BasicNameValuePair("U_ID", ActMgr.getUid(context)));
		params.add(new BasicNameValuePair("ACTION", "LIKE"));

		Poster poster = new Poster();
		String result = poster.post(Poster.API_DO_LIKE, params);
		String res;
		
		//check result
		try{
			
			res = Poster.getPostResult(result, 0);
        	// parseInt turns the first field into a number. A non-numeric field throws
        	// NumberFormatException, which is caught below and becomes "-1".
        	int status	= Integer.parseInt(res);
        	
        	if (status == 100){//liked
        		// On status 100 the whole server reply is returned, not the parsed code. Every
        		// other status, and every failure, gives "-1".
        		return result;
        	}else{
        		return "-1";
        	}
			
		}catch(Exception e){
			
			return "-1";
			
		}
	}
	
	/**
	* Get multi picture list by picture name
	* @param pic_name picture name
	*/
	@SuppressWarnings({ "rawtypes" })
	public static Map getMultiPics(String pic_name){
		
		//uid
		String u_id = ActMgr.getUid(App.getApplication());
		// Only an empty uid is replaced here. Unlike getList, the login flag is not checked, so a
		// stored uid is sent even while ActMgr reports no login.
		if(u_id.length() == 0){
			u_id = DEFAULT_PARAMS_NO_UID;
		}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The picture name goes out under the PICTURE_ID key. The reply is handled the same way as
		// in getList, including the "212" empty-map case.
		params.add(new BasicNameValuePair("PICTURE_ID", pic_name));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_MULTI_PICS, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	* Get a random picture
	*/
	@SuppressWarnings({ "rawtypes" })
	public static Map getRandomPicture(){
		
		//get uid
		String u_id = ActMgr.getUid(App.getApplication());
		
		//version code
		String app_version_code = "-1";
		// Installed version code as a decimal string; for example, versionCode 37 becomes "37". If
		// the package lookup throws NameNotFoundException, the preset "-1" is sent instead.
		try {
			PackageInfo pinfo = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
			app_version_code = pinfo.versionCode + "";
		}catch (PackageManager.NameNotFoundException e) {}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		// The uid is sent exactly as ActMgr returns it, with no placeholder and no login check, so
		// an empty uid reaches the server as an empty value.
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_code));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_RAND_PICTURES, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	* Get a random video
	*/
	@SuppressWarnings({ "rawtypes" })
	public static Map getRandomVideo(){
		
		//get uid
		String u_id = ActMgr.getUid(App.getApplication());
		
		//version code
		String app_version_code = "-1";
		// Same version lookup, parameters and error handling as getRandomPicture. Only the
		// endpoint differs: API_GET_RAND_VIDEO.
		try {
			PackageInfo pinfo = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
			app_version_code = pinfo.versionCode + "";
		}catch (PackageManager.NameNotFoundException e) {}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_code));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_RAND_VIDEO, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	* Get single picture
	*/
	@SuppressWarnings({ "rawtypes" })
	public static Map getSinglePicture(String filename){
		
		//get uid
		String u_id = ActMgr.getUid(App.getApplication());
		// Same placeholder rule as getList, but the uid is read through ActMgr.getUid instead of
		// GlobParams.
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("FILENAME", filename));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_SINGLE_PICTURES, params);
		Log.v("result", result);
		Map map = new HashMap();
		
		try{			
	
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			// Takes the element stored under the Integer key 0 of the parsed list, which is the
			// first record. If that key is absent, a cast of null succeeds and null is returned
			// directly. If "list" itself is missing, map is already null when get throws, so even
			// the "212" branch returns null.
			map = (Map) map.get(0);
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Get the next or previous picture by current picture
	 * @param _id
	 * @param _category
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Map getNextPrevPicture(String _id, String action, String _category){
		
		//get uid
		String u_id = ActMgr.getUid(App.getApplication());
		
		//version code
		String app_version_code = "-1";
		try {
			PackageInfo pinfo = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
			app_version_code = pinfo.versionCode + "";
		}catch (PackageManager.NameNotFoundException e) {}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("UID", u_id));
		// The current item id, ACTION and category are forwarded unchanged together with the
		// version code. Which neighbouring item comes back depends only on how the server reads
		// these values.
		params.add(new BasicNameValuePair("_ID", _id));
		params.add(new BasicNameValuePair("ACTION", action));
		params.add(new BasicNameValuePair("CATEGORY", _category));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_code));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_NEXT_PREV_PICTURES, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Get the next or previous video by current video
	 * @param _id
	 * @param _category
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Map getNextPrevVideo(String _id, String action, String _category){
		
		//get uid
		String u_id = ActMgr.getUid(App.getApplication());
		
		//version code
		String app_version_code = "-1";
		try {
			PackageInfo pinfo = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
			app_version_code = pinfo.versionCode + "";
		}catch (PackageManager.NameNotFoundException e) {}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("_ID", _id));
		params.add(new BasicNameValuePair("ACTION", action));
		params.add(new BasicNameValuePair("CATEGORY", _category));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_code));
		
		Poster poster = new Poster();
		// The request is built exactly as in getNextPrevPicture but posted to
		// API_GET_NEXT_PREV_VIDEO. The reply's "list" entry is handled with the same fallback.
		String result = poster.post(Poster.API_GET_NEXT_PREV_VIDEO, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Get picture count of a category
	 * @param u_id
	 * @param category
	 */
	public static String get_count(String u_id, String category, String app_version_id){
		
		// Unlike the list calls, the caller supplies the uid and the version id, so no placeholder
		// or package lookup happens here.
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("CATEGORY", category));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_PICTURE_COUNT, params);
		
		// The raw reply is returned without parsing. Reading the count out of it is left to the
		// caller.
		return result;
	}
	
	/**
	* Add one to picture's share count
	* @param context
	* @param picture
	*/
	public static String share_add_one(Context context, String picture){
		String u_id = ActMgr.getUid(context);
		
		String app_version_code = "-1";
		try {
			// Uses the passed Context, not App.getApplication(), for both the package lookup and
			// the ActMgr reads. The version code still falls back to "-1".
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version_code = pinfo.versionCode + "";
		}catch (PackageManager.NameNotFoundException e) {}

		String name = ActMgr.getName(context);
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("NAME", name));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("APP_VERSION_ID", app_version_code));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_COUNT_SHARE, params);
		// The raw reply string is returned as is, with no status check.
		return result;
	}
	
	public static Map getCategories(){
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		// Same uid rule as getList. The parsed reply is read under "category" instead of "list".
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		String localization = "";
		try {
			// Name of the default locale's language, written in that same locale; for example,
			// en_US gives "English". If this throws, the empty string set above is sent.
			localization = Locale.getDefault().getDisplayLanguage();
		} catch (Exception e) {
			
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		params.add(new BasicNameValuePair("UID", u_id));
		// DATABASE_VERSION is always posted with an empty value.
		params.add(new BasicNameValuePair("DATABASE_VERSION", ""));
		params.add(new BasicNameValuePair("LOCALIZATION", localization));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_CATEGORIES, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("category");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	public static Map getAppSetting(){
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		Poster poster = new Poster();
		// Posts an empty parameter list. The reply's "settings" entry is returned.
		String result = poster.post(Poster.API_GET_APP_SETTING, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("settings");
			
		}catch (Exception e){
			// There is no "212" check here, so any parse or cast failure returns null.
			map = null;
		}
		
		return map;
	}
	
	public static Map getSysNotification(){
		
		int notify_id = GlobParams.getIntData(GlobParams.KEY_GET_NOTIFICATION_ID);
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The stored notification id is sent in decimal; for example, 5 becomes "5".
		params.add(new BasicNameValuePair("NOTIFY_ID", notify_id + ""));
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_SYS_NOTIFICATION, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			// Reads the "settings" key, the same key getAppSetting uses. Any failure returns null,
			// with no empty-map case.
			map = (Map) ((Map) resultObject).get("settings");
			
		}catch (Exception e){
			map = null;
		}
		
		return map;
	}
	
	/**
	 * Like/dislike a comment, or remove the like/dislike
	 * @param picture
	 * @param cmt_id
	 * @param action
	 * @return
	 */
	public static String cmt_like(String picture, String cmt_id, String action){
		// The uid is sent as ActMgr returns it, with no login check. The action is forwarded as
		// given, and the raw reply is returned for the caller to interpret.
		String u_id = ActMgr.getUid(App.getApplication());
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CMT_ID", cmt_id));
		params.add(new BasicNameValuePair("U_ID", u_id));
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("ACTION", action));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_CMT_LIKES, params);
		return result;
	}
	
	/**
	 * Get people who liked a picture
	 * @param picture
	 * @param page
	 * @return
	 */
	public static Map getPictureLikePeople(String picture, int page){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PICTURE", picture));
		// page is an int turned into its decimal string; for example, 2 becomes "2". Everything
		// else follows getList, including the "212" empty-map case.
		params.add(new BasicNameValuePair("PAGE", page + ""));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_LIKE_PEOPLE, params);
		Map map = new HashMap();
		
		try{			
	
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Get Comment by each picture
	 * @param picture
	 * @param page
	 * @return
	 */
	public static Map getComment(String picture, String page){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("PAGE", page));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_COMMENT, params);
		Map map = new HashMap();
		
		try{			
	
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			// Comments come back under the "comments" key rather than "list". page is a String
			// here and is sent unchanged.
			map = (Map) ((Map) resultObject).get("comments");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	public static Map getNewComment(String picture, String u_id, String last_id){
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("LAST_ID", last_id));
		// The caller supplies u_id, so no placeholder is applied. The reply is read under
		// "comments" with the usual "212" fallback.
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_NEW_COMMENT, params);
		
		Map map = new HashMap();
		
		try{			
	
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("comments");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Send comment by post, reply usage as well
	 * @param picture
	 * @param message
	 * @param reply_to
	 * @return
	 */
	public static String sendComment(String picture, String message, String reply_to, String to_uid, String to_name, String whos_picture){
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("MESSAGE", message));
		params.add(new BasicNameValuePair("REPLY_TO", reply_to));
		// The sender's uid and name are read from ActMgr at call time, while the recipient's uid
		// and name come from the caller.
		params.add(new BasicNameValuePair("UID", ActMgr.getUid(App.getApplication())));
		params.add(new BasicNameValuePair("NAME", ActMgr.getName(App.getApplication())));
		params.add(new BasicNameValuePair("TO_UID", to_uid));
		params.add(new BasicNameValuePair("TO_NAME", to_name));
		params.add(new BasicNameValuePair("WHOS_PICTURE", whos_picture));

		Poster poster = new Poster();
		String result = poster.post(Poster.API_COMMENT, params);
		
		try{
			
			// Any first field other than 100 replaces the reply with "-1;POST COMMENT ERROR". A
			// non-numeric field, or an exception from getPostResult, gives "-1;RESULT FORMAT
			// ERROR". On 100 the whole reply is returned unchanged.
			int res = Integer.parseInt(Poster.getPostResult(result, 0));
			if(res != 100){
				result = "-1;POST COMMENT ERROR";
			}
			
		}catch (Exception e){
			result = "-1;RESULT FORMAT ERROR";
		}
		
		return result;
	}
	
	/**
	 * Get notifications of the logged-in user
	 * @return empty string when not logged in
	 */
	public static String get_notification(){
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			// Returns an empty string and sends no request when the uid is empty or the login flag
			// is off. No placeholder is substituted here.
			return "";
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String res = poster.post(Poster.API_GET_NOTIFICATION, params);
		
		return res;
	}
	
	/**
	 * Notification read status setting
	 * @param picture
	 * @param notify_id
	 * @return
	 */
	public static String set_notification_read_status(String picture, String notify_id){
		
		// The uid is read once, before the first post, and the same params list is reused for the
		// retry below.
		String u_id = ActMgr.getUid(App.getApplication());
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("NOTIFY_ID", notify_id));
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("PICTURE", picture));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_SET_NOTIFY_READ_STATUS, params);
		
		//catch unlogin
		if(result.equals("210") && ActMgr.autoLogin(App.getApplication())){//unlogin
			result = poster.post(Poster.API_SET_NOTIFY_READ_STATUS, params);
		}
		
		return result;
	}
	
	/**
	 * Notification list
	 * @param last_number
	 * @return
	 */
	public static Map getNotificationList(String last_number){
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			// Logged-out callers get null before any request is made. For this method, null
			// therefore means either no login or a failed reply, while an empty map still means
			// "212".
			return null;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_NOTIFICATION_LIST, params);
		Map map = new HashMap();
		
		try{			
			
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Comment face list
	 * @return
	 */
	public static Map getCommentFaceList(){
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The stored uid is sent with no empty check and no login check.
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_FACE_LIST, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			// The whole parsed reply becomes the result, not one of its entries. If it is not a
			// map, the cast throws and the "212" fallback decides between an empty map and null.
			map = (Map) resultObject;
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Report abuse
	 * @return
	 */
	public static String report_post(String type, String reason, String picture_id, String cmt_id, String text){
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The uid is read from stored data without a login check. Every argument is forwarded
		// unchanged, and the raw reply is returned.
		params.add(new BasicNameValuePair("UID", u_id));
		params.add(new BasicNameValuePair("TYPE", type));
		params.add(new BasicNameValuePair("REASON", reason));
		params.add(new BasicNameValuePair("PICTURE_ID", picture_id));
		params.add(new BasicNameValuePair("CMT_ID", cmt_id));
		params.add(new BasicNameValuePair("UID", u_id));		
		params.add(new BasicNameValuePair("TEXT", text));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_REPORT_ABUSE, params);
		
		return result;
	}
	
	/**
	 * Get abuse report list
	 * @param what_things
	 * @param last_number
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Map get_abuse_reports(String what_things, String last_number){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = DEFAULT_PARAMS_NO_UID;
		}

		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IDENTITY", Poster.KEY_POSTER_WEB));
		// what_things travels in the CATEGORY slot, as in getPersonalThings. The rest matches
		// getList, except that no ORDER pair is sent.
		params.add(new BasicNameValuePair("CATEGORY", what_things));
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_GET_ABUSE_REPORTS, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Get a list of meme pictures.
	 * @param api
	 * @param last_number
	 * @return
	 */
	
	@SuppressWarnings({"rawtypes"})
	public static Map getMemePictureList(String api, String last_number){
		
		//uid
		String u_id = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(u_id.length() == 0 || (!ActMgr.getLoginStatus())){
			u_id = PictureLister.DEFAULT_PARAMS_NO_UID;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("UID", u_id));
		
		Poster poster = new Poster();
		// The endpoint is the api argument, so this one method serves any meme list endpoint that
		// accepts LAST_NUMBER and UID.
		String result = poster.post(api, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
        return map;
	}
	
	/**
	 * Get profile photos for admin review
	 * @param last_item
	 */
	public static Map admin_get_profile(String last_item){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			// The admin calls stop before posting when no uid is stored or the login flag is off.
			// Map methods return null and string methods return an empty string.
			return null;
		}
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", account));
		params.add(new BasicNameValuePair("LAST_NUMBER", last_item));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_ADMIN_GET_PROFILE_PHOTO, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				// For this endpoint, only the first field "312" keeps the empty map. A "212" reply
				// gives null here.
				if (res.equals("312")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Do profile photo review
	 * @param review_code
	 * @param user_uid
	 */
	public static String admin_do_profile_picture_review(String review_code, String user_uid){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			// An empty string, not null, signals the logged-out case. Otherwise the raw reply is
			// returned.
			return "";
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", account));
		params.add(new BasicNameValuePair("REVIEW_CODE", review_code));
		params.add(new BasicNameValuePair("USER_UID", user_uid));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_ADMIN_DO_PROFILE_PHOTO_REVIEW, params);
		
		return result;
	}
	
	/**
	 * Get new photos for admin review
	 * @param last_number
	 */
	public static Map admin_get_new_photo(String last_number){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			return null;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("UID", account));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_ADMIN_GET_NEW_PHOTO, params);
		Map map = new HashMap();
		
		try{			
	
			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			// Same as admin_get_profile, but with the "212" fallback used by the other list calls.
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Do picture review
	 * @param picture
	 * @param category
	 * @param visibility
	 * @param hot "0" is sent as "2"
	 * @param trending "0" is sent as "2"
	 */
	public static String admin_do_picture_review(String picture, String category, String visibility, String hot, String trending){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			return "";
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", account));
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("CATEGORY", category));
		params.add(new BasicNameValuePair("VISIBILITY", visibility));
		// equals is called on hot and trending, so both must be non-null. Any value other than
		// "0", such as "1", is sent unchanged.
		params.add(new BasicNameValuePair("IS_HOT", hot.equals("0") ? "2" : hot));
		params.add(new BasicNameValuePair("IS_TRENDING", trending.equals("0") ? "2" : trending));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_ADMIN_DO_PHOTO_REVIEW, params);
		
		return result;
	}
	
	/**
	 * Get pictures for meme administration
	 * @param last_number
	 */
	public static Map admin_get_pictures_for_meme_admin(String last_number){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			return null;
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LAST_NUMBER", last_number));
		params.add(new BasicNameValuePair("UID", account));
		
		Poster poster = new Poster();
		// Same pattern as admin_get_new_photo, posted to API_ADMIN_GET_PICTURES_FROM_MEME.
		String result = poster.post(Poster.API_ADMIN_GET_PICTURES_FROM_MEME, params);
		Map map = new HashMap();
		
		try{			

			//parse the result
			SerializedPhpParser serializedPhpParser = new SerializedPhpParser(result);
			Object resultObject = serializedPhpParser.parse();
			map = (Map) ((Map) resultObject).get("list");
			
		}catch (Exception e){
			
			try{
				
				String res = Poster.getPostResult(result, 0);
				if (res.equals("212")){
				
				}else{
					map = null;
				}
				 
			}catch (Exception e2){
				map = null;
			}
		
		}
		
		return map;
	}
	
	/**
	 * Add a meme from a picture
	 * @param picture
	 * @param action
	 * @param meme_title
	 */
	public static String admin_do_add_meme(String picture, String action, String meme_title, String top_text, String bottom_text, String distributer_uid, String distributer_name, String file_type){
		
		//account
		String account = GlobParams.getUserData(App.getApplication(), "String", ActMgr.KEY_ACC_UID);
		if(account.length() == 0 || (!ActMgr.getLoginStatus())){
			return "";
		}
		
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UID", account));
		params.add(new BasicNameValuePair("PICTURE", picture));
		params.add(new BasicNameValuePair("ACTION", action));
		// meme_title is sent under the TITLE key. The text fields, distributer data and file type
		// are forwarded unchanged, and the raw reply is returned.
		params.add(new BasicNameValuePair("TITLE", meme_title));
		params.add(new BasicNameValuePair("TOP_TEXT", top_text));
		params.add(new BasicNameValuePair("BOTTOM_TEXT", bottom_text));
		params.add(new BasicNameValuePair("DISTRIBUTER_UID", distributer_uid));
		params.add(new BasicNameValuePair("DISTRIBUTER_NAME", distributer_name));
		params.add(new BasicNameValuePair("FILE_TYPE", file_type));
		
		Poster poster = new Poster();
		String result = poster.post(Poster.API_ADMIN_DO_ADD_MEME, params);
		
		return result;
	}
}
