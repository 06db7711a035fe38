/*
 * Builds per-app file system paths and persists user settings for the app. The directory helpers
 * each start from mainDir, append a hidden subfolder, create it on demand and return its path with
 * a trailing slash, or an empty string when it cannot be created or is not both readable and
 * writable. The flag and counter helpers all go through setUserData and getUserData, which read
 * and write one SharedPreferences file named after the package, mostly storing strings such as "Y"
 * and "N". Two static fields call the directory helpers while the class initialises, so loading
 * the class touches storage.
 */
package com.veldaro.moody.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.veldaro.funamt.App;
import com.veldaro.moody.facilities.MD5;

import java.io.File;

public class GlobParams {
	/**
	 * Request codes run from 21 to 40 with no repeats; a new code should take a value outside that
	 * range so that no two codes collide.
	 */
	public static int ACTIVITY_CODE_LOGIN=21;
	public static int ACTIVITY_CODE_PROFILE=22;
	public static int ACTIVITY_CODE_REGISTER=23;
	public static int ACTIVITY_CODE_SIMPLE_LISTVIEW=24;
	public static int ACTIVITY_CODE_COMMENT=25;
	public static int ACTIVITY_CODE_COLLECTION=26;
	public static int ACTIVITY_CODE_CAMERA_INTENT=27;
	public static int ACTIVITY_CODE_UPLOAD_PHOTO=28;
	public static int ACTIVITY_CODE_LOGIN_FB=29;
	public static int ACTIVITY_CODE_CHOOSER_INTENT=30;
	public static int ACTIVITY_CODE_SIMPLE_EDITOR=31;
	public static int ACTIVITY_CODE_CAMERA_CROP_INTENT=32;
	public static int ACTIVITY_CODE_FULL_IMAGE_VIEWER=33;
	public static int ACTIVITY_CODE_MY_THINGS=34;
	public static int ACTIVITY_CODE_COMMENTS=35;
	public static int ACTIVITY_CODE_MEME_PICTURE_LIST=36;
	public static int ACTIVITY_CODE_MEME_CREATOR=37;
	public static int ACTIVITY_CODE_FILE_BROWSER=38;
	public static int ACTIVITY_CODE_BROWSE_HISTORY=39;
	public static int ACTIVITY_CODE_IMAGE_VIEWER=40;
	public static int NOTIFICATION_PREFIX_SYS_NOTIFY=1200;
	public static int NOTIFICATION_ID_SOCIAL_NOTIFY=1300;
	
	/**
	 * Each suffix includes the leading dot, so it can be appended directly to a base name, e.g.
	 * "abc" plus FORMAT_GIF gives "abc.gif".
	 */
	public static String FORMAT_GIF=".gif";
	public static String FORMAT_JPG=".jpg";
	public static String FORMAT_JPEG=".jpeg";
	public static String FORMAT_PNG=".png";
	public static String FORMAT_VOD=".vod";
	
	public static String FACEBOOK_SHARE_LINK="https://www.facebook.com/sharer/sharer.php?u=http://share-host.example/viewer.php?picture=";
	
	/**
	 * The flag helpers below store these two strings and readers compare against them with equals,
	 * so the exact case matters.
	 */
	public static String YES_VALUE="Y";
	public static String NO_VALUE="N";
	
	public static String SHORTCUT_CREATED="SHORTCUT_CREATE"; // Y -- created, else --- havn't created
	public static String KEY_MARKET = "KEY_MARKET";
	public static String MARKET_ANDROID = "MARKET_ANDROID";
	public static String MARKET_AMAZON = "MARKET_AMAZON";
	public static String STAR_OR_NOT="STAR_OR_NOT";
	public static String KEY_NUMBER_OF_USE="KEY_NUMBER_OF_USE";
	/**
	 * The preference key is the string value, not the field name; changing the value would orphan
	 * settings already saved under the old key, and the same holds for KEY_DO_YOU_KNOW_RANDOM.
	 */
	public static String KEY_NOTIFICATION="KEY_TIFICATION";
	public static String KEY_AUTO_UPDATE="KEY_AUTO_UPDATE";
	public static String KEY_ACCOUNT_EMAIL="KEY_ACCOUNT_EMAIL";
	public static String KEY_ACCOUNT_NAME="KEY_ACCOUNT_NAME";
	public static String KEY_DO_YOU_KNOW_RANDOM="KEY_DO_YOU_KONW_RANDOM";
	public static String KEY_IF_SHAKE_ENABLE="KEY_IF_SHAKE_ENABLE";
	public static String KEY_NOTIFY_NUMBER="KEY_NOTIFY_NUMBER";
	public static String KEY_IF_ASK_FOR_START="KEY_IF_ASK_FOR_START";
	
	public static String GIF_LOAD_INTERSTITIAL_AD_DELTA="GIF_LOAD_INTERSTITIAL_AD_DELTA";
	
	public static String KEY_NOTIFICATION_ON_OFF="KEY_NOTIFICATION_ON_OFF";
	public static String KEY_UNSAFE_MODE_ON_OFF="KEY_UNSAFE_MODE_ON_OFF";
	public static String KEY_VERSION_ID="KEY_VERSION_ID";
	public static String ST_LINKS_AGREEMENT="http://terms-site.example/termofuse/";
	
	public static String KEY_GET_NOTIFICATION_ID="KEY_GET_NOTIFICATION_ID";
	public static String KEY_APP_SETTING_PARAMS="params";
	public static String KEY_APP_SETTING_VALUE="param_value";
	public static String ADMOB_AD_ENABLED="ADMOB_AD_ENABLED";
	public static String ADMOB_AD_PUBLISH_ID="ADMOB_AD_PUBLISH_ID";
	public static String ADMOB_BANNER_AD_ENABLED="ADMOB_BANNER_AD_ENABLED";
	public static String ADMOB_FULL_SCREEN_AD_ENABLED="ADMOB_FULL_SCREEN_AD_ENABLED";
	public static String ADMOB_FULL_SCREEN_AD_UNIT_ID="ADMOB_FULL_SCREEN_AD_UNIT_ID";
	public static String ADMOB_FULL_SCREEN_AD_MAIN_CLOSE="ADMOB_FULL_SCREEN_AD_MAIN_CLOSE";
	public static String ADMOB_FULL_SCREEN_AD_MAIN_OPEN="ADMOB_FULL_SCREEN_AD_MAIN_OPEN";
	public static String NOTIFICATION_OF_NEW_PICTURES="NOTIFICATION_OF_NEW_PICTURES";
	public static String NOTIFICATION_OF_SOCIAL="NOTIFICATION_OF_SOCIAL";
	public static String GIF_LOAD_INTERSTITIAL_AD="GIF_LOAD_INTERSTITIAL_AD";
	public static String ASK_FOR_REVIEW_WHEN_CLOSE="ASK_FOR_REVIEW_WHEN_CLOSE";
	
	//emoji table
	public static String FACE_LIST_FILE_PATH=mainDir()+"face_icon.obj";
	public static String FACE_LIST_ID="_id";
	public static String FACE_LIST_FACECODE="face_code";
	public static String FACE_LIST_FACEURL="face_url";
	public static String FACE_LIST_CATEGORY="category";
	
	//post type
	public static String REPORT_POST_TYPE_PICTURE="1";
	public static String REPORT_POST_TYPE_COMMENT="2";
	public static String REPORT_POST_TYPE_PROFILE="3";
	
	//reason - post gif
	public static String REPORT_POST_REASON_COPYRIGHT="1";
	/**
	 * Type codes and reason codes reuse the strings "1" to "3", so a value alone does not tell a
	 * type from a reason; only the field it fills decides which group it belongs to.
	 */
	public static String REPORT_POST_REASON_SPAM="2";
	public static String REPORT_POST_REASON_OFFENSIVE="3";
	
	//reason - misc
	public static String REPORT_ABUSE_REASON_BAD_PROFILE_INFO="4";
	public static String REPORT_ABUSE_REASON_POST_INAPPROPRIATE_CONTENT="5";
	public static String REPORT_ABUSE_REASON_POST_INAPPROPRIATE_COMMENT="6";
	

	

	
	
	/**
	 * Evaluated once when the class initialises: cacheDir calls mainDir, so both folders may be
	 * created here as a side effect, as FACE_LIST_FILE_PATH above also fixes its path through
	 * mainDir at load time. If cacheDir returns an empty string, this path is just
	 * "temp_shoot.jpg", relative to the process working directory.
	 */
	public static String TEMP_SHOOT = cacheDir() + "temp_shoot.jpg";

	
	//从外部SD卡得到应用程序的目录
			public static String mainDir() {
				// Prefers a Fungifa folder on mounted external storage and otherwise falls back to
				// the app's cache directory, which needs App.getApplication() to be available.
				// Both branches end with a slash so subfolder names can be appended directly; for
				// example, an external root of /mnt/sdcard yields "/mnt/sdcard/Fungifa/".
				StringBuilder app_path = new StringBuilder();
				// 首先从外部存储卡的目录
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					app_path.append(android.os.Environment.getExternalStorageDirectory()
							.getPath());
					app_path.append("/Fungifa/");
				} else {
					// 如果外部存储卡的目录无法得到，就找内部存储的目录
					app_path.append(App.getApplication().getCacheDir().toString());
					app_path.append("/");
				}

				// The path is returned only when the folder is readable and writable; an existing
				// read-only folder yields "", and helpers that append a subfolder then build a
				// relative path such as ".caches/".
				File dir = new File(app_path.toString());
				if (dir.exists()) // 如果存在，检查读写的权限
					if (dir.canRead() && dir.canWrite())
						return app_path.toString();
					else
						return "";
				else // 不存在
				{
					// mkdirs also creates missing parent folders; a false result, for instance
					// when a file already sits at that path, returns "".
					if (dir.mkdirs()) // 能创建目录
						if (dir.canRead() && dir.canWrite())
							return app_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}

			/**
			 * Calls mainDir again on every call, so each call rechecks storage state and can
			 * switch between the external and internal roots. It then applies the same existence
			 * and permission checks to the .caches subfolder.
			 */
			public static String cacheDir() {
				StringBuilder cache_path = new StringBuilder();
				cache_path.append(mainDir());
				cache_path.append(".caches/");

				File cachedir = new File(cache_path.toString());
				if (cachedir.exists()) // 如果存在，检查读写的权限
					if (cachedir.canRead() && cachedir.canWrite())
						return cache_path.toString();
					else
						return "";
				else // 不存在
				{
					if (cachedir.mkdirs()) // 能创建目录
						if (cachedir.canRead() && cachedir.canWrite())
							return cache_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}
			
			/**
			 * Same scheme as cacheDir, with the .thnails subfolder under the mainDir root.
			 */
			public static String thnailDir() {
				StringBuilder thn_path = new StringBuilder();
				thn_path.append(mainDir());
				thn_path.append(".thnails/");

				File thndir = new File(thn_path.toString());
				if (thndir.exists()) // 如果存在，检查读写的权限
					if (thndir.canRead() && thndir.canWrite())
						return thn_path.toString();
					else
						return "";
				else // 不存在
				{
					if (thndir.mkdirs()) // 能创建目录
						if (thndir.canRead() && thndir.canWrite())
							return thn_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}
			
			/**
			 * Same scheme as cacheDir, with the .pics subfolder under the mainDir root.
			 */
			public static String picDir() {
				StringBuilder pic_path = new StringBuilder();
				pic_path.append(mainDir());
				pic_path.append(".pics/");

				File picdir = new File(pic_path.toString());
				if (picdir.exists()) // 如果存在，检查读写的权限
					if (picdir.canRead() && picdir.canWrite())
						return pic_path.toString();
					else
						return "";
				else // 不存在
				{
					if (picdir.mkdirs()) // 能创建目录
						if (picdir.canRead() && picdir.canWrite())
							return pic_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}

			/**
			 * Unlike the other folder helpers, uses a fixed absolute path rather than mainDir, so
			 * it does not follow the external or internal fallback; it still returns "" when the
			 * folder cannot be created or lacks read and write access.
			 */
			public static String picSave() {
				StringBuilder pic_path = new StringBuilder();
				pic_path.append("/sdcard/DCIM/camera/");

				File picdir = new File(pic_path.toString());
				if (picdir.exists()) // 如果存在，检查读写的权限
					if (picdir.canRead() && picdir.canWrite())
						return pic_path.toString();
					else
						return "";
				else // 不存在
				{
					if (picdir.mkdirs()) // 能创建目录
						if (picdir.canRead() && picdir.canWrite())
							return pic_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}
			
			/**
			 * Same scheme as cacheDir, with the .tmpgif subfolder under the mainDir root.
			 */
			public static String tmpGif() {
				StringBuilder gif_path = new StringBuilder();
				gif_path.append(mainDir());
				gif_path.append(".tmpgif/");

				File picdir = new File(gif_path.toString());
				if (picdir.exists()) // 如果存在，检查读写的权限
					if (picdir.canRead() && picdir.canWrite())
						return gif_path.toString();
					else
						return "";
				else // 不存在
				{
					if (picdir.mkdirs()) // 能创建目录
						if (picdir.canRead() && picdir.canWrite())
							return gif_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}
			
			/**
			 * Same scheme as cacheDir, with the .icons subfolder under the mainDir root.
			 */
			public static String iconDir() {
				StringBuilder icon_path = new StringBuilder();
				icon_path.append(mainDir());
				icon_path.append(".icons/");

				File thndir = new File(icon_path.toString());
				if (thndir.exists()) // 如果存在，检查读写的权限
					if (thndir.canRead() && thndir.canWrite())
						return icon_path.toString();
					else
						return "";
				else // 不存在
				{
					if (thndir.mkdirs()) // 能创建目录
						if (thndir.canRead() && thndir.canWrite())
							return icon_path.toString();
						else
							return "";
					else // 无法创建目录
						return "";
				}
			}
			
			
			public static String getCache(String http_url){
				// Null and empty URLs give "" rather than a path, so callers must treat "" as
				// having no cache entry.
				if(http_url == null) return "";
				if (http_url.length()==0) return "";
				// The file name is the MD5 helper's result for the whole URL, so the same URL
				// always maps to the same cache file; if cacheDir returns "" the result is just
				// that name.
				return cacheDir() + MD5.getMD5(http_url);
			}
			
			/**
			 * Stores "Y" or "N"; the reader shortcut(Context) treats only "Y" as true, so an unset
			 * key reads as false, and starOrNot follows the same rule.
			 */
			public static void shortcut(Context context, boolean yesOrNot){
				if(yesOrNot){
					setUserData(context, "String", SHORTCUT_CREATED, YES_VALUE);
				} else {
					setUserData(context, "String", SHORTCUT_CREATED, NO_VALUE);
				}
			}
			
			public static boolean shortcut(Context context){
				return getUserData(context, "String", SHORTCUT_CREATED).equals(YES_VALUE);
			}
			
			public static void starOrNot(Context context, boolean yesOrNot){
				if(yesOrNot){
					setUserData(context, "String", STAR_OR_NOT, YES_VALUE);
				} else {
					setUserData(context, "String", STAR_OR_NOT, NO_VALUE);
				}
			}
			
			public static boolean starOrNot(Context context){
				return getUserData(context, "String", STAR_OR_NOT).equals(YES_VALUE);
			}
			
			public static void notificationOnOff(Context context, boolean yesOrNot){
				if(yesOrNot){
					setUserData(context, "String", KEY_NOTIFICATION, YES_VALUE);
				} else {
					setUserData(context, "String", KEY_NOTIFICATION, NO_VALUE);
				}
			}
			
			/**
			 * Compares against NO_VALUE, so an unset key, read as "", counts as on and only an
			 * explicit false turns it off.
			 */
			public static boolean notificationOnOff(Context context){
				return !getUserData(context, "String", KEY_NOTIFICATION).equals(NO_VALUE);
			}
			
			public static String getNotificationOnOff(Context context){
				return getUserData(context, "String", KEY_NOTIFICATION);
			}
			
			public static String getAccountEmail(Context context){
				return getUserData(context, "String", KEY_ACCOUNT_EMAIL);
			}
			
			public static void autoUpdate(Context context, boolean yesOrNot){
				if(yesOrNot){
					setUserData(context, "String", KEY_AUTO_UPDATE, YES_VALUE);
				} else {
					setUserData(context, "String", KEY_AUTO_UPDATE, NO_VALUE);
				}
			}
			
			/**
			 * Same default-on rule as notificationOnOff: only a stored "N" returns false.
			 */
			public static boolean autoUpdate(Context context){
				return !getUserData(context, "String", KEY_AUTO_UPDATE).equals(NO_VALUE);
			}
			
			public static void showDoYouKnowRandom(Context context, boolean yesOrNot){
				if(yesOrNot){
					setUserData(context, "String", KEY_DO_YOU_KNOW_RANDOM, YES_VALUE);
				} else {
					setUserData(context, "String", KEY_DO_YOU_KNOW_RANDOM, NO_VALUE);
				}
			}
			
			/**
			 * Same default-on rule: an unset key means the random tip is shown.
			 */
			public static boolean showDoYouKnowRandom(Context context){
				return !getUserData(context, "String", KEY_DO_YOU_KNOW_RANDOM).equals(NO_VALUE);
			}
			
			/**
			 * A missing preference returns 0 at once; a stored value that fails to parse also
			 * leaves num at 0 because the exception is swallowed.
			 */
			public static int number_of_use(Context context){
				int num = 0;
				String num_of_use = getUserData(context, "String", KEY_NUMBER_OF_USE);
				if(num_of_use.equals("")) return 0;
				
				try {
					num = Integer.parseInt(num_of_use);
				} catch (Exception e) {}
				return num;
			}
			
			/**
			 * Stores number plus one, so passing a current count of 4 saves "5"; passing
			 * number_of_use(context) increments the stored count. Returns false only if storing
			 * throws.
			 */
			public static boolean number_of_use(Context context, int number){
				try {
					setUserData(context, "String", KEY_NUMBER_OF_USE, String.valueOf(number+1));
				} catch (Exception e) {
					return false;
				}
				return true;
			}
			
			/**
			 * Unset and unparsable values both yield -1, since num starts at -1 and a failed parse
			 * leaves it unchanged.
			 */
			public static int version_id(Context context){
				int num = -1;
				String num_of_use = getUserData(context, "String", KEY_VERSION_ID);
				if(num_of_use.equals("")) return -1;
				
				try {
					num = Integer.parseInt(num_of_use);
				} catch (Exception e) {}
				return num;
			}
			
			/**
			 * String.valueOf keeps a String as it is but turns null into "null", which
			 * version_id(Context) then fails to parse and reports as -1.
			 */
			public static boolean version_id(Context context, String number){
				try {
					setUserData(context, "String", KEY_VERSION_ID, String.valueOf(number));
				} catch (Exception e) {
					return false;
				}
				return true;
			}
			
			/**
			 * Returns false when the model is "google_sdk" or "Nexus 7", or when reading
			 * Build.MODEL throws; every other model returns true.
			 */
			public static boolean shake_enable() {
				String manufacturer;
				try {
					manufacturer = Build.MODEL;
				} catch (Exception e1) {
					return false;
				}
				if (manufacturer.equals("google_sdk") || manufacturer.equals("Nexus 7"))
					return false;
				else
					return true;
			}

			
			/**
			 * Uses the application context from App, so it can be called without a Context but
			 * needs App.getApplication() to be set.
			 */
			public static void setData(String key, String value){
				setUserData(App.getApplication(), "String", key, value);
			}
			
			/**
			 * All settings live in one private preferences file named after the package, shared by
			 * every getter and setter in this class.
			 */
			public static void setUserData(Context context, String strType, String key, String value){
				String PREFS_NAME = context.getPackageName();
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				SharedPreferences.Editor editor =settings.edit();
				// Every type other than the Boolean branch stores a string, so "String" and
				// unknown type names behave the same.
				if(strType=="String"){
					editor.putString(key, value);
				} else if (strType=="Boolean") {
					boolean blnValue = value=="true";
					editor.putBoolean(key, blnValue);
				} else {
					editor.putString(key, value);
				}

				// commit writes synchronously on the calling thread, and its success result is
				// discarded.
				editor.commit();
			}
			
			public static String getStringData(String key){
				return getUserData(App.getApplication() , "String", key);
			}
			
			/**
			 * Empty or non-numeric stored values give 0, so a stored 0 cannot be told apart from a
			 * missing or malformed key.
			 */
			public static int getIntData(String key){
				String strInt = getUserData(App.getApplication() , "String", key);
				
				int result = 0;
				if(strInt.length() != 0)
					try {
						result = Integer.parseInt(strInt);
					} catch (Exception e) {}
				return result;
			}
			
			/**
			 * Only the exact string "OFF" disables notifications, so an unset key means on.
			 */
			public static boolean getIfNotificationOn(){
				return !getStringData(KEY_NOTIFICATION_ON_OFF).equals("OFF");
			}
			
			/**
			 * The opposite default: only the exact string "ON" enables it, so an unset key means
			 * off.
			 */
			public static boolean getIfUnsafeModeOn(){
				return getStringData(KEY_UNSAFE_MODE_ON_OFF).equals("ON");
			}
			
			/**
			 * Never returns null: the Boolean path gives "true" or "false", false when unset, and
			 * every other type gives the stored string or "" when unset, so callers can call
			 * equals on the result directly.
			 */
			public static String getUserData(Context context, String strType, String key){
				String PREFS_NAME = context.getPackageName();
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				String result;
				if(strType=="Boolean"){
					boolean value = settings.getBoolean(key, false);
					if (value){
						// value as true
						result = "true";
					} else {
						// value as false
						result = "false";
					}
				} else {
					result = settings.getString(key, "");
				}
				return result;
			}

}
