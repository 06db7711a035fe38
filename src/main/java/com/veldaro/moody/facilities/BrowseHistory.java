/*
 * Keeps a per-category browse history as a map of maps serialized to one cache file, read whole
 * and rewritten whole whenever a call saves it. get_history loads the map, or gives an empty one
 * when the file is absent or the read gives null. write_history, auto_history and both
 * remove_history overloads load that map, change it and save it back. A category code is first
 * turned into a display name by get_category_name_by_code, and an empty name makes both writers
 * return without saving. write_history keys entries by name plus record while auto_history keys
 * them by name alone, and both kinds of key share the same map.
 */
package com.veldaro.moody.facilities;

import com.veldaro.funamt.App;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BrowseHistory {
	private static String TAG="BrowseHistory";

	/**
	 * Path of the serialized history, computed once when the class loads.
	 */
	public static String CACHE_FILE = GlobParams.getCache("BROWSE_HISTORY");

	/**
	 * Keys inside each history entry; both writers set all five.
	 */
	public static String KEY_CATEGORY_CODE   =   "KEY_CATEGORY_CODE";
	public static String KEY_CATEGORY_NAME   =   "KEY_CATEGORY_NAME";
	public static String KEY_LAST_BROWSED_DATE = "KEY_LAST_BROWSED_DATE";
	public static String KEY_LAST_ITEM_ID    = "KEY_LAST_ITEM_ID";
	public static String KEY_LAST_ITEM_IMAGE = "KEY_LAST_ITEM_IMAGE";

	public static Map<String, Map<String, String>> get_history(){
		File search_file = new File(CACHE_FILE);
		Map<String, Map<String, String>> history;
		if(search_file.exists()==false)
		{
			history = new HashMap<String, Map<String, String>>();
		}else{
			// The stored object is cast unchecked, and a null result falls back to an empty map,
			// so callers never receive null.
			history = (Map<String, Map<String, String>>)PublicCalls.read_object(App.getApplication(), CACHE_FILE);
			if(history == null){
				history = new HashMap<String, Map<String, String>>();
			}
		}
		return history;
	}

	public static void write_history(String category_code, String record, String image)
	{
		Map<String, Map<String, String>> history = get_history();
		String category_name = get_category_name_by_code(category_code);
		// An unknown, empty or null code gives an empty name, so nothing is stored for it.
		if(category_name.length()==0) return;
		Map<String, String> item = new HashMap<String, String>();
		item.put(KEY_CATEGORY_CODE, category_code);
		item.put(KEY_CATEGORY_NAME, category_name);
		// get current date
		item.put(KEY_LAST_BROWSED_DATE, TimeFormatter.getCurrentDateTime());
		item.put(KEY_LAST_ITEM_ID, record);
		item.put(KEY_LAST_ITEM_IMAGE, image);
		// The key joins name and record, e.g. name "Hot" and record "42" give "Hot42", so each
		// record gets its own entry and writing the same pair again replaces it with a fresh date.
		history.put(category_name+record, item);
		PublicCalls.write_object(App.getApplication(), history, CACHE_FILE);
	}

	public static void remove_history(String history_name)
	{
		if(history_name == null || history_name.length()==0){
			return ;
		}
		Map<String, Map<String, String>> history = get_history();
		// The file is rewritten only when the key was present.
		if(history.containsKey(history_name) == true) {
			history.remove(history_name);
			PublicCalls.write_object(App.getApplication(), history, CACHE_FILE);
		}
	}

	/**
	 * Removes the entries whose keys equal the values of the given map; its own keys are ignored,
	 * and the file is saved even when nothing matched.
	 */
	public static void remove_history(Map<String, String> history_map)
	{
		if(history_map == null || history_map.size()==0){
			return ;
		}
		Map<String, Map<String, String>> whole_map = get_history();
		for(String v : history_map.values()){
			if(whole_map.containsKey(v) == true) {
				whole_map.remove(v);
			}
		}
		PublicCalls.write_object(App.getApplication(), whole_map, CACHE_FILE);
	}

	public static void auto_history(String category_code, String record, String image)
	{
		// Both code and record must be non-empty here, a check write_history does not make on
		// record.
		if(category_code==null || category_code.length()==0 || record==null || record.length()==0) return;
		String category_name = get_category_name_by_code(category_code);
		if(category_name.length()==0) return;
		Map<String, Map<String, String>> history = get_history();
		boolean write_to_file = true;
		Map<String, String> item = null;
		if(history.containsKey(category_name)){
			// an existing entry is only replaced by a record with a lower id
			try{
				item =  history.get(category_name);
				// Example: stored id "42" and record "17" replace the entry since 17 < 42; record
				// "50" or "42" leaves it; a non-numeric id on either side makes parseInt throw,
				// which also leaves it.
				int item_id   = Integer.parseInt(item.get(KEY_LAST_ITEM_ID));
				int record_id = Integer.parseInt(record);
				if(record_id < item_id) write_to_file = true;
				else write_to_file = false;
			}catch(Exception ex){
				write_to_file = false;
			}
		}else{
			item = new HashMap<String, String>();
		}
		if(write_to_file){
			String date_time = TimeFormatter.getCurrentDateTime();
			// For an existing entry the stored map is updated in place and then put back under the
			// same key.
			item.put(KEY_CATEGORY_CODE, category_code);
			item.put(KEY_CATEGORY_NAME, category_name);
			item.put(KEY_LAST_BROWSED_DATE, date_time);
			item.put(KEY_LAST_ITEM_ID, record);
			item.put(KEY_LAST_ITEM_IMAGE, image);
			history.put(category_name, item);
			PublicCalls.write_object(App.getApplication(), history, CACHE_FILE);
		}
	}

	private static String get_category_name_by_code(String category_code)
	{
		if(category_code==null) return "";
		if(category_code.length()==0) return "";
		// HOT and TRENDING come from string resources; any other code is looked up in
		// category.obj.
		if(Arrays.asList(new String[]{"HOT", "TRENDING"}).contains(category_code)){
			String category_name = "";
			if(category_code.equals("HOT")) category_name = App.getApplication().getString(R.string.hot);
			if(category_code.equals("TRENDING")) category_name = App.getApplication().getString(R.string.trending);
			return category_name;
		}else{
			String category_obj_file = GlobParams.mainDir() + "category.obj";
			File obj_file = new File(category_obj_file);
			if(obj_file.exists()==false){
				return "";
			}else{
				Map<String, Map<String, String>> category_list = (Map<String, Map<String, String>>)PublicCalls.read_object(App.getApplication(), category_obj_file);
				if(category_list != null){
					// Entries are fetched with Integer keys 0 to size-1, so the stored map must be
					// keyed by those positions; the first entry whose code matches gives the name.
					for(int i=0; i<category_list.size(); i++){
						Map<String, String> category = category_list.get(i);
						if(category.get(PictureLister.CATEGORY_CODE).equals(category_code) == true){
							return category.get(PictureLister.CATEGORY_NAME);
						}
					}
					// No match, a missing file and a null read all give "", which the callers
					// treat as an unknown category.
					return "";
				}else{
					return "";
				}
			}
		}
	}
}
