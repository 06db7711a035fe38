/*
 * Feeds a list view with comment rows built from a list of maps, one map per comment, plus a table
 * of face emoticons read from a cached file when the adapter is made. Each row's view is kept
 * inside its own comment map under a soft reference, and a cached row is reused only while its
 * holder still carries that comment's id. getView fills nickname, text or face icon, vote icons,
 * time and point counts, then wires the shared click listener with the position as tag and loads
 * the profile photo. Photos and face icons come from the local cache first, otherwise from a
 * download whose callback redraws only the row still at that position.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.RoundImageView;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdpt extends BaseAdapter {
	
	/**
	 * Key under which each comment map stores the soft reference to its row view; the maps are the
	 * caller's own list entries, so they carry this key too.
	 */
	private String KEY_VIEW;
	private String LAUGHING_FACE, SAD_FACE;
	private Context mContext;
	float screen_density;
	private ArrayList<Map> mList;
	private View.OnClickListener mClickListener;
	/**
	 * Face table keyed by the exact message text that stands for a face, each mapped to details
	 * including its image URL.
	 */
	private Map<String, Map<String, String>> mFaces;
	
	public CommentsAdpt(Context context, ArrayList<Map> list,
			View.OnClickListener click_listener) {
		
		KEY_VIEW = "view_";
		LAUGHING_FACE = "[Laughing face]";
		SAD_FACE = "[Sad face]";
		mContext = context;
		mList = list;
		// A null list becomes empty so getCount and the lookups need no null checks.
		if (mList == null)
			mList = new ArrayList<Map>();
		screen_density = mContext.getResources().getDisplayMetrics().density;
		mClickListener = click_listener;
		Object face_obj = PublicCalls.read_object(mContext, GlobParams.FACE_LIST_FILE_PATH);
		// When the file yields no object the table is empty and every message is shown as text.
		if (face_obj != null)
			mFaces = (Map<String, Map<String,String>>) face_obj;
		else
			mFaces = new HashMap<String, Map<String,String>>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	/**
	 * Returns an empty string, never null, when the comment has no sender id; getUname does the
	 * same for the name, which getView and setOnClickListener treat as an anonymous sender.
	 */
	public String getUid(int position) {
		Map map;
		String from_uid;

		map = mList.get(position);
		from_uid = (String) map.get(PictureLister.CMT_FROM_UID);
		if (from_uid == null)
			from_uid = "";
		return from_uid;
	}

	public String getUname(int position) {
		Map map;
		String from_name;

		map = mList.get(position);
		from_name = (String) map.get(PictureLister.CMT_FROM_NAME);
		if (from_name == null)
			from_name = "";
		return from_name;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Null is returned for an out-of-range position, a comment whose row was never built, or a row
	 * the collector has cleared.
	 */
	public View getSoftView(int position) {
		View view = null;
		
		if (mList == null)
			view = null;
		else if (position > mList.size()-1)
			view = null;
		else if (mList.get(position).containsKey(KEY_VIEW)) {
			SoftReference<View> sf;
			sf = (SoftReference<View>) mList.get(position).get(KEY_VIEW);
			view = sf.get();
		} else
			view = null;
		return view;
	}
	
	public void setSoftView(int position, View v) {
		SoftReference<View> sf;

		sf = new SoftReference<View>(v);
		mList.get(position).put(KEY_VIEW, sf);
	}
	
	private View createView(int position, String holder_name) {
		View v;
		Holder h;
		
		v = LayoutInflater.from(mContext).inflate(R.layout.item_comments, null);
		h = new Holder();
		h.holder = (LinearLayout) v.findViewById(R.id.holder);
		h.profile_photo = (ImageView) v.findViewById(R.id.profile_picture);
		h.nickname = (TextView) v.findViewById(R.id.nick_name);
		h.overflow_btn = (ImageView) v.findViewById(R.id.overflow_button);
		h.text = (TextView) v.findViewById(R.id.text);
		h.time = (TextView) v.findViewById(R.id.time);
		h.feedback_bar = (LinearLayout) v.findViewById(R.id.feedback_bar);
		h.upvote = (LinearLayout) v.findViewById(R.id.upvote);
		h.downvote = (LinearLayout) v.findViewById(R.id.downvote);
		h.upvote_icon = (ImageView) v.findViewById(R.id.upvote_icon);
		h.downvote_icon = (ImageView) v.findViewById(R.id.downvote_icon);
		h.points = (TextView) v.findViewById(R.id.points);
		h.total_points = (TextView) v.findViewById(R.id.total_points);
		h.reply = (TextView) v.findViewById(R.id.reply);
		h.face_icon = (RoundImageView) v.findViewById(R.id.face_icon);
		h.position = position;
		// holder_name records the comment id the row was built for, which getView compares to
		// decide reuse.
		h.holder_name = holder_name;
		v.setTag(h);
		setSoftView(position, v);
		return v;
	}

	@Override
	public View getView(int position, View view, ViewGroup vg) {
		Map map;
		Holder h;
		String _id, picture, from_name, from_uid, to_name, to_uid, message, 
				reply_to, read_flag, _when, likes, dislikes, profile_photo, cmt_like_status;
		
		map = mList.get(position);
		_id = (String) map.get(PictureLister.CMT_ID);
		picture = (String) map.get(PictureLister.CMT_PICTURE);
		from_name = getUname(position);
		from_uid = (String) map.get(PictureLister.CMT_FROM_UID);
		to_name = (String) map.get(PictureLister.CMT_TO_NAME);
		to_uid = (String) map.get(PictureLister.CMT_TO_UID);
		message = (String) map.get(PictureLister.CMT_MESSAGE);
		reply_to = (String) map.get(PictureLister.CMT_REPLY_TO);
		read_flag = (String) map.get(PictureLister.CMT_READ);
		_when = (String) map.get(PictureLister.CMT_TIME);
		likes = (String) map.get(PictureLister.CMT_LIKES);
		dislikes = (String) map.get(PictureLister.CMT_DISLIKES);
		profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
		cmt_like_status = (String) map.get(PictureLister.CMT_LIKE_STATUS);
		
		// The view handed in by the list is replaced: rows come from this adapter's own soft
		// cache, and a new one is inflated when none is held or the held row was built for a
		// different comment id.
		view = getSoftView(position);
		if (view == null) {
			view = createView(position, _id);
			h = (Holder) view.getTag();
		} else {
			h = (Holder) view.getTag();
			if (! h.holder_name.equals(_id)) {
				view = createView(position, _id);
				h = (Holder) view.getTag();
			}
		}
		// A reused row takes its current position, which the download callbacks compare.
		h.position = position;
		h.profile_photo.setImageResource(R.drawable.profile_default);

		// A message equal to a face key is drawn as that face's image, with text and vote bar
		// hidden; the icon is blanked before loadFaceIcon fills it.
		if (mFaces.containsKey(message)) {
			h.text.setVisibility(View.GONE);
			h.feedback_bar.setVisibility(View.GONE);
			h.face_icon.setImageResource(R.drawable.nothing);
			h.face_icon.setVisibility(View.VISIBLE);
			loadFaceIcon(position, message);
		} else {
			h.text.setVisibility(View.VISIBLE);
			h.feedback_bar.setVisibility(View.VISIBLE);
			h.face_icon.setVisibility(View.GONE);
		}
		
		// Line-break characters become spaces so the message reads on one line; "a\nb" shows as "a
		// b".
		h.text.setText(message.replace("\n", " "
				).replace("\r", " "
						).replace("\r\n", " "));
		
		// Status "1" lights the upvote, "2" the downvote, and any other value shows both idle.
		if (cmt_like_status.equals("1")) {
			h.upvote_icon.setImageResource(R.drawable.ic_cs_v4_light_upvote_active);
			h.downvote_icon.setImageResource(R.drawable.ic_cs_v4_dark_downvote_pressed);
		} else if (cmt_like_status.equals("2")) {
			h.upvote_icon.setImageResource(R.drawable.ic_cs_v4_dark_upvote_pressed);
			h.downvote_icon.setImageResource(R.drawable.ic_cs_v4_light_downvote_active);
		} else {
			h.upvote_icon.setImageResource(R.drawable.ic_cs_v4_dark_upvote_pressed);
			h.downvote_icon.setImageResource(R.drawable.ic_cs_v4_dark_downvote_pressed);
		}
		
		// A comment without a sender name shows the generic user label, and its photo is not
		// clickable.
		if (from_name.length() == 0) {
			h.nickname.setText(mContext.getString(R.string.funpica_user));
			h.profile_photo.setClickable(false);
		} else {
			h.nickname.setText(from_name);
			h.profile_photo.setClickable(true);
		}
		
		try {
			// the time is stored in seconds, formatDateTime expects milliseconds
			h.time.setText(DateUtils.formatDateTime(mContext,
					Long.parseLong(_when +"000"), DateUtils.FORMAT_ABBREV_MONTH));
		} catch (Exception e) {
			// Any parse failure, such as a missing time, shows the unknown label instead.
			h.time.setText(mContext.getString(R.string.unknown));
		}
		
		// Net score is likes minus dislikes: likes "5" and dislikes "2" give "3 points", while
		// total_points below shows 7; a missing or non-numeric count makes either field show 0.
		try {
			h.points.setText((Integer.parseInt(likes) -
					Integer.parseInt(dislikes)) +" "+
					mContext.getString(R.string.points));
		} catch (Exception e) {
			h.points.setText("0 "+ mContext.getString(R.string.points));
		}
		
		try {
			h.total_points.setText((Integer.parseInt(likes) +
					Integer.parseInt(dislikes)) +"");
		} catch (Exception e) {
			h.total_points.setText("0");
		}
		
		setOnClickListener(h, position);
		loadProfilePhoto(position, profile_photo);
		return view;
	}

	/**
	 * Photos are 50 dp square. A cached file that decodes is shown and nothing is downloaded;
	 * otherwise a download is created unless this row's loader is still running.
	 */
	private void loadProfilePhoto(final int position, String photo_url) {
		String local_url = GlobParams.getCache(photo_url);
		File file = new File(local_url);   
		final int image_size = (int) (50 * screen_density);

		View v = getSoftView(position);
		if (v != null) {
			final Holder h = (Holder) v.getTag();
			if (file.exists()) {
				Bitmap bmp = ImageWorker.getLocalBitmap(local_url, mContext, image_size, image_size);
				if (bmp != null) {
					h.profile_photo.setImageBitmap(bmp);
					return;
				}
			}

			if (h.image_loader == null || !h.image_loader.isRunning)
				h.image_loader = new DownloaderEx(photo_url, local_url, 1000L, new DownloaderEx.Callback() {
					@Override
					public void onProcessing(int so_far, int total) {}
					@Override
					public void onFinish(String file_url) {
						// The row is looked up again after the download, since it may have been
						// collected or reassigned; the photo is set only while the holder still
						// has this position.
						View v = getSoftView(position);
						if (v != null) {
							Holder h = (Holder) v.getTag();
							if (position == h.position) {
								Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, image_size, image_size);
								if (bmp != null)
									h.profile_photo.setImageBitmap(bmp);
							}
						}
					}
					@Override
					public void onFailed(String file_url, String reason) {}
				});
		}
	}

	/**
	 * Only called for messages found in mFaces, so the entry lookup has a value; icons are 64 dp
	 * square, 128 pixels at density 2.0.
	 */
	private void loadFaceIcon(final int position, String icon_code) {
		Map<String, String> map;
		
		map = mFaces.get(icon_code);
		String photo_url = map.get(GlobParams.FACE_LIST_FACEURL);
		
		String local_url = GlobParams.getCache(photo_url);
		File file = new File(local_url);   
		final int image_size = (int) (64 * screen_density);

		View v = getSoftView(position);
		if (v != null) {
			final Holder h = (Holder) v.getTag();
			if (file.exists()) {
				Bitmap bmp = ImageWorker.getLocalBitmap(local_url, mContext, image_size, image_size);
				if (bmp != null) {
					h.face_icon.setImageBitmap(bmp);
					return;
				}
			}

			// A separate loader field lets the face download run alongside the profile photo
			// download of the same row.
			if (h.face_icon_loader == null || !h.face_icon_loader.isRunning)
				h.face_icon_loader = new DownloaderEx(photo_url, local_url, 1000L, new DownloaderEx.Callback() {
					@Override
					public void onProcessing(int so_far, int total) {}
					@Override
					public void onFinish(String file_url) {
						View v = getSoftView(position);
						if (v != null) {
							Holder h = (Holder) v.getTag();
							if (position == h.position) {
								Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, image_size, image_size);
								if (bmp != null)
									h.face_icon.setImageBitmap(bmp);
							}
						}
					}
					@Override
					public void onFailed(String file_url, String reason) {}
				});
		}
	}

	/**
	 * All rows share one listener, which tells rows apart only by the position stored in each
	 * view's tag; with no listener nothing is wired or tagged.
	 */
	private void setOnClickListener(Holder h, int position) {
		if (mClickListener != null) {
			if (getUname(position).length() > 0)
				h.profile_photo.setOnClickListener(mClickListener);
			h.upvote.setOnClickListener(mClickListener);
			h.downvote.setOnClickListener(mClickListener);
			h.upvote_icon.setOnClickListener(mClickListener);
			h.downvote_icon.setOnClickListener(mClickListener);
			h.reply.setOnClickListener(mClickListener);
			h.overflow_btn.setOnClickListener(mClickListener);

			h.holder.setTag(position);
			h.profile_photo.setTag(position);
			h.nickname.setTag(position);
			h.text.setTag(position);
			h.time.setTag(position);
			h.upvote.setTag(position);
			h.downvote.setTag(position);
			h.upvote_icon.setTag(position);
			h.downvote_icon.setTag(position);
			h.points.setTag(position);
			h.total_points.setTag(position);
			h.reply.setTag(position);
			h.overflow_btn.setTag(position);
		}
	}

	/**
	 * Child views of one row, plus the comment id and position it was last bound to and the
	 * downloads started for it.
	 */
	static class Holder {
		LinearLayout holder, upvote, downvote, feedback_bar;
		ImageView profile_photo, upvote_icon, downvote_icon, overflow_btn;
		TextView nickname, points, total_points, time, text, reply;
		RoundImageView face_icon;
		String holder_name;
		int position;
		DownloaderEx image_loader, face_icon_loader;
	}
}
