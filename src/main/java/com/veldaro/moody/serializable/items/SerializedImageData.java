/*
 * Holds one picture record from the picture listing as plain strings so it can be written with
 * Java serialization. getImageData reads each value out of a raw map by the PictureLister key
 * constants and copies it in through the setters, and callers read it back through the getters.
 * Several fields are reached through accessors whose names differ from the field, so trace a value
 * by its getter name. Counts and image sizes stay text, so any arithmetic needs the caller to
 * parse them first.
 */
package com.veldaro.moody.serializable.items;

import com.veldaro.moody.calls.PictureLister;

import java.io.Serializable;
import java.util.Map;

public class SerializedImageData implements Serializable
{
	/**
	 * Kept fixed so instances serialized earlier still deserialize after compatible changes;
	 * changing it makes old stored data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -8767970739118651504L;
	
	private String _id;
	private String picture;
	private String visibility;
	/**
	 * Distributor name, set and read only through set_distributer_name and get_distributer_name.
	 */
	private String name;
	private String title;
	/**
	 * Distributor user id taken from DISTRIBUTER_UID, reached through set_uid and get_uid.
	 */
	private String u_id;
	private String mood;
	private String feeling;
	private String thn_image_url;
	/**
	 * Counts and sizes are stored as the received text and never parsed here, so a non-numeric
	 * value passes through unchanged.
	 */
	private String like_count;
	private String cmt_count;
	private String share_count;
	private String file_type;
	private String image_width;
	private String image_height;
	private String like_status;
	private String profile_photo;
	private String full_image_url;
	/**
	 * Raw sponsorship text; get_is_sponsored turns it into a boolean instead of returning it.
	 */
	private String is_sponsered;
	private String sponsered_rul;
	private String num_of_pics;
	private String category_code;
	
	
	public void set_id(String _id){
		this._id = _id;
	}
	public void set_picture(String picture){
		this.picture = picture;
	}
	public void set_visibility(String visibility){
		this.visibility = visibility;
	}
	public void set_distributer_name(String name){
		this.name = name;
	}
	public void set_title(String title){
		this.title = title;
	}
	public void set_uid(String uid){
		this.u_id = uid;
	}
	public void set_mood(String mood){
		this.mood = mood;
	}
	public void set_feeling(String feeling){
		this.feeling = feeling;
	}
	public void set_thn_url(String thn_image_url){
		this.thn_image_url = thn_image_url;
	}
	public void set_width(String width){
		this.image_width = width;
	}
	public void set_height(String height){
		this.image_height = height;
	}
	public void set_like_status(String like_status){
		this.like_status = like_status;
	}
	public void set_likes(String likes_count){
		this.like_count = likes_count;
	}
	public void set_cmts(String cmts_count){
		this.cmt_count = cmts_count;
	}
	public void set_profile_pic(String profile_pic){
		this.profile_photo = profile_pic;
	}
	public void set_full_url(String full_url){
		this.full_image_url = full_url;
	}
	public void set_type(String type){
		this.file_type = type;
	}
	public void set_is_sponsored(String is_sponsered){
		this.is_sponsered = is_sponsered;
	}
	public void set_sponsored_url(String url){
		this.sponsered_rul = url;
	}
	public void set_num_of_pics(String num){
		this.num_of_pics = num;
	}
	public void set_category_code(String code){
		this.category_code = code;
	}
	
	public String get_id(){
		return this._id;
	}
	public String get_picture(){
		return this.picture;
	}
	public String get_visibility(){
		return this.visibility;
	}
	public String get_distributer_name(){
		return this.name;
	}
	public String get_title(){
		return this.title;
	}
	public String get_uid(){
		return this.u_id;
	}
	public String get_mood(){
		return this.mood;
	}
	public String get_feeling(){
		return this.feeling;
	}
	public String get_thn_url(){
		return this.thn_image_url;
	}
	public String get_width(){
		return this.image_width;
	}
	public String get_height(){
		return this.image_height;
	}
	public String get_like_status(){
		return this.like_status;
	}
	public String get_likes(){
		return this.like_count;
	}
	public String get_cmts(){
		return this.cmt_count;
	}
	public String get_profile_pic(){
		return this.profile_photo;
	}
	public String get_full_url(){
		return this.full_image_url;
	}
	public String get_type(){
		return this.file_type;
	}
	/**
	 * Returns true only when the stored text is exactly "0"; null or any other text gives false.
	 */
	public boolean get_is_sponsored(){
		return "0".equals(this.is_sponsered);
	}
	public String get_sponsored_url(){
		return this.sponsered_rul;
	}
	public String get_num_of_pics(){
		return this.num_of_pics;
	}
	public String get_category_code(){
		return this.category_code;
	}
	
	
	/**
	 * Builds a record from a raw map: a missing key leaves that field null, except like_status.
	 * Every value is cast to String, so a map holding a number or other object under one of these
	 * keys throws ClassCastException.
	 */
	public static SerializedImageData getImageData(Map map){
		String _id = (String) map.get(PictureLister._ID);
		String picture = (String) map.get(PictureLister.PICTURE);
		String visibility = (String) map.get(PictureLister.VISIBILITY);
		String title = (String) map.get(PictureLister.TITLE);
		String name = (String) map.get(PictureLister.DISTRIBUTER_NAME);
		String u_id = (String) map.get(PictureLister.DISTRIBUTER_UID);
		String mood = (String) map.get(PictureLister.MOOD_MESSAGE);
		String feeling = (String) map.get(PictureLister.FEELING);
		String thn_image_url = (String) map.get(PictureLister.DIRECT_LINK_THN);  
		String like_count = (String) map.get(PictureLister.LIKE_COUNT);
		String cmt_count = (String) map.get(PictureLister.CMT_COUNT);
		String share_count = (String) map.get(PictureLister.SHARE_COUNT);
		String file_type = (String) map.get(PictureLister.FILE_TYPE);
		String image_width = (String) map.get(PictureLister.IMAGE_WIDTH);
		String image_height = (String) map.get(PictureLister.IMAGE_HEIGHT);
		// Example: a map without WHO_LIKES_STATUS yields like_status "", while a map without TITLE
		// yields a null title.
		String like_status = map.get(PictureLister.WHO_LIKES_STATUS) == null ? "" : (String) map.get(PictureLister.WHO_LIKES_STATUS);
		String profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
		String full_image_url = (String) map.get(PictureLister.DIRECT_LINK_FULL);
		String is_sponsored = (String) map.get(PictureLister.IS_SPONSORED);
		String sponsored_url = (String) map.get(PictureLister.SPONSORED_LINK);
		String num_of_pics = (String) map.get(PictureLister.NUM_OF_PICS);
		String category_code = (String) map.get(PictureLister.CATEGORY);
		
		// Each setter writes a separate field with no checks, so the order of these calls does not
		// matter.
		SerializedImageData image_data = new SerializedImageData();
		image_data.set_id(_id);
		image_data.set_cmts(cmt_count);
		image_data.set_distributer_name(name);
		image_data.set_feeling(feeling);
		image_data.set_full_url(full_image_url);
		image_data.set_height(image_height);
		image_data.set_width(image_width);
		image_data.set_like_status(like_status);
		image_data.set_likes(like_count);
		image_data.set_mood(mood);
		image_data.set_picture(picture);
		image_data.set_visibility(visibility);
		image_data.set_profile_pic(profile_photo);
		image_data.set_thn_url(thn_image_url);
		image_data.set_title(title);
		image_data.set_type(file_type);
		image_data.set_uid(u_id);
		image_data.set_is_sponsored(is_sponsored);
		image_data.set_sponsored_url(sponsored_url);
		image_data.set_num_of_pics(num_of_pics);
		image_data.set_category_code(category_code);
		
		return image_data;
	}
	
}
