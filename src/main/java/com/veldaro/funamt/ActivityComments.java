/*
 * Shows the comment list for one picture, loading pages in the background and letting a signed-in
 * user post, reply to and vote on comments. The picture arrives either as serialized picture data
 * or as a picture id, which is resolved on the first fetch. Worker threads do all network calls
 * and report back through handleUiMessage with a code: 0 for loaded rows, 1 for failure, 2 for an
 * empty page and 3 for a changed row. Writing is done in a separate editor screen, whose result
 * comes back through onActivityResult and is then sent with send_message. If login is required
 * first, the pending action is replayed once the login screen returns.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.adapters.CommentsAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.customized.view.RoundImageView;
import com.veldaro.moody.customized.view.SingleImageView;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ActivityComments extends Activity {
	private String TAG = "ActivityComments";
	private ImageButton close_button, refresh_button;
	private TextView icon_title, add_comment;
	private LinearLayout error_view, retry_button,header;
	private FrameLayout loading_view;
	private RoundImageView laughing_face, sad_face;
	/**
	 * Set before a fetch starts and cleared only by handler codes 0, 1 and 2, so at most one page
	 * request runs at a time.
	 */
	private boolean is_loading = false;
	private SerializedImageData image_data;
	private String display_picture;
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_COMMENTS;
	public static String KEY_IMAGE_DATA = "KEY_IMAGE_DATA",
			KEY_NEED_LIST_HEADER = "KEY_NEED_LIST_HEADER",
			KEY_DISPLAY_PICTURE ="KEY_DISPLAY_PICTURE";

	/**
	 * Holds one Map per comment row and is changed only on the UI thread, because the adapter
	 * reads it there. Item clicks index into it by row position.
	 */
	private ArrayList array_list;
	private CommentsAdpt adapter;
	// this is for this activity list view
	private ListView list_view;
	private LinearLayout list_view_footer_retry;
	// the list view footer
	private View list_view_footer;
	private FrameLayout list_view_footer_load, list_view_footer_failed;
	private ProgressDialog dialog;
	private String ACTION_ADD_COMMENT = "add_comment";
	private String ACTION_REPLY_COMMENT = "reply_comment";
	/**
	 * Holds "Y" when the caller asked for the picture to be shown as a list header; any other
	 * value leaves the header out.
	 */
	private String need_list_header = "N";
	

	/**
	 * Routes the header, footer and quick-reply views to their actions. Refresh always reloads
	 * from page 1, while the retry views ask for the page after the last one that loaded.
	 */
	View.OnClickListener click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == refresh_button) {
				load_comments(1);
			} else if (v == retry_button) {
				load_comments(page_number + 1);
			} else if (v == list_view_footer_retry) {
				tap_to_retry();
			} else if (v == close_button) {
				finish();
			} else if (v == add_comment) {
				add_comment();
			} else if (v == laughing_face) {

				// Posts a fixed bracketed text as a top-level comment, with no reply target.
				send_message("[Kim Jong Un]", "", "");
			} else if (v == sad_face) {
				send_message("[Crying Obama]", "", "");
			}
		}
	};

	private void add_comment() {

		if (ActMgr.checkLogin(ActivityComments.this, true, ACTIVITY_CODE,
				ACTION_ADD_COMMENT)) {
			Intent comment = new Intent(this, ActivitySimpleEditor.class);
			comment.putExtra(ActivitySimpleEditor.KEY_TITLE_TEXT,
					getString(R.string.add_comment));
			comment.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT,
					getString(R.string.enter_your_comment_here));
			comment.putExtra(ActivitySimpleEditor.KEY_ACTION, ACTION_ADD_COMMENT);
			comment.putExtra(ActivitySimpleEditor.KEY_TEXT_MIN_LENGTH, 10);
			comment.putExtra(ActivitySimpleEditor.KEY_RIGHT_BUTTON_ICON,
					R.drawable.ic_action_send_now);
			startActivityForResult(comment,
					ActivitySimpleEditor.ACTIVITY_CODE);
		}
	}

	/**
	 * Uses clicked_map, set by the row click listener, to find who is being replied to. A blank
	 * sender name falls back to the generic user label.
	 */
	private void reply_comment() {
		String name = (String) clicked_map
				.get(PictureLister.CMT_FROM_NAME);
		if (name == null || name.length() == 0) {
			name = getString(R.string.funpica_user);
		}

		if (ActMgr.checkLogin(ActivityComments.this, true, ACTIVITY_CODE,
				ACTION_REPLY_COMMENT)) {

			Intent comment = new Intent(ActivityComments.this,
					ActivitySimpleEditor.class);
			comment.putExtra(ActivitySimpleEditor.KEY_TITLE_TEXT,
					getString(R.string.add_comment));
			comment.putExtra(ActivitySimpleEditor.KEY_INPUT_HINT_TEXT,
					String.format(getString(R.string.reply_to_x), "@" + name));
			comment.putExtra(ActivitySimpleEditor.KEY_ACTION,
					ACTION_REPLY_COMMENT);
			// The minimum length is one more than for a new comment.
			comment.putExtra(ActivitySimpleEditor.KEY_TEXT_MIN_LENGTH, 11);
			startActivityForResult(comment,
					ActivitySimpleEditor.ACTIVITY_CODE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		header = (LinearLayout)findViewById(R.id.header);
		close_button = (ImageButton) findViewById(R.id.close);
		refresh_button = (ImageButton) findViewById(R.id.refresh);
		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		icon_title = (TextView) findViewById(R.id.title);

		laughing_face = (RoundImageView) findViewById(R.id.laughing_face);
		sad_face = (RoundImageView) findViewById(R.id.sad_face);
		add_comment = (TextView) findViewById(R.id.add_comment);

		error_view = (LinearLayout) findViewById(R.id.error_view);
		retry_button = (LinearLayout) findViewById(R.id.tap_to_refresh);
		list_view = (ListView) findViewById(R.id.listview);

		// inflating the footer view
		list_view_footer = LayoutInflater.from(this).inflate(
				R.layout.refresh_bottom_item, null);
		list_view_footer_load = (FrameLayout) list_view_footer
				.findViewById(R.id.loading_bottom_item);
		list_view_footer_failed = (FrameLayout) list_view_footer
				.findViewById(R.id.failed_bottom_item);
		list_view_footer_retry = (LinearLayout) list_view_footer
				.findViewById(R.id.tap_to_retry);

		dialog = new ProgressDialog(ActivityComments.this);
		dialog.setMessage(getString(R.string.updating) + "...");
		dialog.setCancelable(false);

		laughing_face.setOnClickListener(click_listener);
		sad_face.setOnClickListener(click_listener);
		add_comment.setOnClickListener(click_listener);
		retry_button.setOnClickListener(click_listener);
		list_view.setOnScrollListener(onscroll_listener);
		close_button.setOnClickListener(click_listener);
		refresh_button.setOnClickListener(click_listener);
		list_view_footer_retry.setOnClickListener(click_listener);

		icon_title.setText(getString(R.string.comments));
		
		// The screen closes right away when it gets no extras, or when it gets neither picture
		// data nor a picture id.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.containsKey(KEY_IMAGE_DATA)) {
				image_data = (SerializedImageData) data
						.getSerializable(KEY_IMAGE_DATA);
			}
			if(data.containsKey(KEY_NEED_LIST_HEADER)){
				need_list_header = (String)data.getSerializable(KEY_NEED_LIST_HEADER);
			}
			if(data.containsKey(KEY_DISPLAY_PICTURE)){
				display_picture = (String)data.getSerializable(KEY_DISPLAY_PICTURE);
			}
			
			if (image_data == null && display_picture == null) {
				
				finish();
			} else {
				array_list = new ArrayList();
				// page_number is still 0 here, so this asks for page 1.
				load_comments(page_number + 1);

			}

		} else {
			finish();

		}

	}

	/**
	 * Page of the last successful load, 0 before any. It is only updated after rows arrive, so a
	 * failed page is asked for again on retry.
	 */
	private int page_number = 0;

	Handler handleUiMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Loaded rows. The adapter is only created when it is null, which happens on the first
			// load and after a page-1 reload. Later pages only notify the existing adapter about
			// the list it already holds.
			if (msg.what == 0) {
				if (adapter == null) {
					adapter = new CommentsAdpt(ActivityComments.this,
							(ArrayList) msg.obj, list_view_item_click);

					// The paging footer is added only when the first batch has more than 9 rows.
					// For example, 10 rows get a footer, while 9 rows get none, so scroll paging
					// never starts for short lists.
					if (adapter.getCount() > 9
							&& list_view.getFooterViewsCount() == 0) {

						list_view.addFooterView(list_view_footer);

					}
					if(need_list_header.equals("Y")&& list_view.getHeaderViewsCount()==0){
						list_view.addHeaderView(new SingleImageView().get_single_image_view(ActivityComments.this, image_data, true));
					}
					list_view.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				error_view.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.VISIBLE);

				refresh_button.setVisibility(View.VISIBLE);
				loading_view.setVisibility(View.GONE);
				is_loading = false;

			} else if (msg.what == 1) { // request failed
				// When rows are already shown, a failure only swaps the footer to its failed
				// state. With nothing shown, the full-screen error view appears instead.
				if (adapter != null && adapter.getCount() > 0) {
					list_view_footer_failed.setVisibility(View.VISIBLE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.GONE);
				} else {
					list_view_footer_failed.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.GONE);
					error_view.setVisibility(View.VISIBLE);

				}
				refresh_button.setVisibility(View.VISIBLE);
				loading_view.setVisibility(View.GONE);
				is_loading = false;
			} else if (msg.what == 2) { // post list is empty
				
				// An empty result still builds an adapter on the first load, so the optional
				// picture header can appear above an empty list.
				if (adapter == null) {
					adapter = new CommentsAdpt(ActivityComments.this,
							(ArrayList) msg.obj, list_view_item_click);
					if(need_list_header.equals("Y")&& list_view.getHeaderViewsCount()==0){
						list_view.addHeaderView(new SingleImageView().get_single_image_view(ActivityComments.this, image_data, true));
					}
					list_view.setAdapter(adapter);

				}

				error_view.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.GONE);
				list_view_footer_failed.setVisibility(View.GONE);
				refresh_button.setVisibility(View.VISIBLE);
				loading_view.setVisibility(View.GONE);
				is_loading = false;

			}else if(msg.what==3)
			{
				// Vote result: arg1 is the row position, and obj is the updated row map, which
				// replaces the entry before redraw.
				array_list.set(msg.arg1, (Map) msg.obj);
				adapter.notifyDataSetChanged();
			}
		}

	};

	public void load_comments(final int page) {
		// A second call while a fetch is running is dropped rather than queued.
		if (is_loading) {
			
			Log.v("", "it is loading");
			return;
		}
		is_loading = true;
		refresh_button.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		error_view.setVisibility(View.GONE);

		Thread load_post_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// When opened with only a picture id, the picture is fetched first and kept in
				// image_data, so later pages, votes and comments reuse it.
				if (image_data == null) {

					Map data_map = PictureLister
							.getSinglePicture(display_picture);
					if (data_map == null || data_map.size() == 0) {
						handleUiMessage.sendEmptyMessage(1);
						
						return;
					} else {
						image_data = SerializedImageData.getImageData(data_map);
						
					}
				}
				

				if (image_data == null) {
					handleUiMessage.sendEmptyMessage(1);
					return;
				}

				// The page number is sent as a string. A null map means the request failed, and an
				// empty map means there are no more comments.
				Map<String, String> data_map = PictureLister.getComment(
						image_data.get_picture(), "" + page);
				if (data_map == null) {
					handleUiMessage.sendEmptyMessage(1);

				} else if (data_map.size() == 0) {

					handleUiMessage.sendEmptyMessage(2);

				} else {
					// The rows are added on the UI thread, where the adapter reads the list.
					handleUiMessage.post(new Runnable() {
						@Override
						public void run() {
							// Page 1 starts a new list and drops the adapter, so handler code 0
							// builds a fresh one instead of adding to old rows.
							if (page == 1) {
								array_list = new ArrayList();
								adapter = null;

							} else if (array_list == null) {
								array_list = new ArrayList();

							}
							// Appends the rows looked up under index keys 0 up to the map size
							// minus one, in that order.
							for (int i = 0; i < data_map.size(); i++) {
								array_list.add(data_map.get(i));
						
							}
							Message message = new Message();
							message.what = 0;
							message.obj = array_list;
							handleUiMessage.sendMessage(message);
							// Set after the message is queued, which is still before the handler
							// runs, because both are on the same UI thread.
							page_number = page;
						}
					});

				}

			}
		});

		load_post_thread.start();

	}

	/**
	 * The row last clicked. It stays set after the click, so the reply path can read it again when
	 * the editor or login screen returns.
	 */
	private Map clicked_map;
	View.OnClickListener list_view_item_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The adapter tags each clickable child with its row position, so the view id decides
			// the action and the tag decides the row.
			int pos = (Integer) v.getTag();

			clicked_map = (Map) array_list.get(pos);
			if (v.getId() == R.id.upvote || v.getId() == R.id.upvote_icon) {
				vote(pos, "LIKE");

			} else if (v.getId() == R.id.downvote
					|| v.getId() == R.id.downvote_icon) {
				vote(pos, "DISLIKE");
			} else if (v.getId() == R.id.reply) {
				reply_comment();
			} else if (v.getId() == R.id.profile_picture) {

				String distributor_uid = adapter.getUid(pos);
				Intent person_intent = new Intent(ActivityComments.this,
						ActivityPerson.class);
				person_intent.putExtra(ActivityPerson.INPUT_UID,
						distributor_uid);
				startActivity(person_intent);
			} else if (v.getId() == R.id.overflow_button) {
				String cmt_id = (String) clicked_map
						.get(PictureLister.CMT_ID);
				String text = (String) clicked_map
						.get(PictureLister.CMT_MESSAGE);
				PublicCalls.item_overflow(ActivityComments.this, v,
						GlobParams.REPORT_POST_TYPE_COMMENT,
						image_data.get_picture(), cmt_id, text);
			}

		}
	};

	/**
	 * Needs a login but passes no action to replay, so a vote made while logged out is not
	 * repeated after login.
	 */
	private void vote(final int position, final String LIKE_UNLIKE) {

		if (ActMgr.checkLogin(this, true, -1)) {
			// The row values are read on the UI thread before the worker starts. The worker then
			// updates this same map object.
			final Map map = (Map) array_list.get(position);
			final String _id = (String) map
					.get(PictureLister.CMT_ID);
			final String picture = (String) map
					.get(PictureLister.CMT_PICTURE);
			final String likes_count = (String) map
					.get(PictureLister.CMT_LIKES);
			final String dislikes_count = (String) map
					.get(PictureLister.CMT_DISLIKES);

			final String like_status = (String) map
					.get(PictureLister.CMT_LIKE_STATUS);

			Thread vote_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = PictureLister.cmt_like(picture, _id,
							LIKE_UNLIKE);

					// The reply is split into fields by index: field 0 is a status, where "100"
					// means success, and fields 1 and 2 are the new like and dislike counts.
					String poster_result = Poster.getPostResult(result, 0)
							.trim();
					boolean is_like_success = poster_result.equals("100");

					// A failed vote leaves the row as it was, with no message to the user.
					try {
						if (is_like_success) {
							String like_number = Poster.getPostResult(result, 1)
									.trim();
							String dislike_number = Poster.getPostResult(
									result, 2).trim();

							map.put(PictureLister.CMT_LIKES, like_number);

							map.put(PictureLister.CMT_DISLIKES,
									dislike_number);

							// The stored status becomes "1" after a like and "2" after a dislike.
							map.put(PictureLister.CMT_LIKE_STATUS,
									LIKE_UNLIKE.equals("LIKE") ? "1" : "2");

							handleUiMessage.sendMessage(handleUiMessage
									.obtainMessage(3, position, 0, map));

						}
					} catch (Exception e) {
					}
				}
			});
			vote_thread.start();

		}
	}

	/**
	 * Loads the next page when scrolling settles with the last adapter position visible. The
	 * footer counts as that position, so paging only works when the footer was added.
	 */
	AbsListView.OnScrollListener onscroll_listener = new AbsListView.OnScrollListener() {
		int last_item = 0, first_item = 0;
		boolean is_moved_up = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (list_view == null || list_view.getChildCount() < 1) {
				return;
			}
			first_item = list_view.getFirstVisiblePosition();
			last_item = list_view.getFirstVisiblePosition();

			// Paging is skipped while the failed footer is showing, so a failing page is not asked
			// for again by each scroll. The user must tap retry.
			if (list_view.getLastVisiblePosition() == list_view.getCount() - 1
					&& list_view.getFooterViewsCount() > 0
					&& list_view_footer_failed.getVisibility() != View.VISIBLE) {

				tap_to_retry();

			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Does nothing while the list is empty, because the full error view handles that case through
	 * its own retry button.
	 */
	private void tap_to_retry() {
		if (array_list.size() > 0) {

			list_view_footer_failed.setVisibility(View.GONE);
			list_view_footer_load.setVisibility(View.VISIBLE);
			load_comments(page_number + 1);

		}
	}

	private void send_message(final String out_text, final String to_uid,
			final String to_name) {

		// Empty or null text is ignored. The progress dialog cannot be cancelled and stays up
		// until the worker reports back through the local handler.
		if (out_text != null && out_text.length() != 0) {
			if (ActMgr.checkLogin(this, true, -1)) {
				dialog.show();
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						dialog.cancel();
						switch (msg.what) {
						case -1:
							Toast.makeText(
									ActivityComments.this,
									getString(R.string.we_can_not_process_your_request_at_the_moment),
									Toast.LENGTH_LONG).show();
							break;
						case 0:
							// On success the list reloads from page 1, so the new comment appears
							// among fresh rows.
							load_comments(1);
							break;

						}

					}

				};

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Opened with only a picture id, the screen has no picture data until its
						// first fetch succeeds, and there is nothing to send the comment to.
						if (image_data == null) {
							handler.sendEmptyMessage(-1);
							return;
						}
						// The "-1" argument is fixed for every send. Top-level comments pass empty
						// reply target fields, and replies pass the target's uid and name.
						String result = PictureLister.sendComment(
								image_data.get_picture(), out_text
										.trim(), "-1", to_uid, to_name,
								image_data.get_uid());

						// check for result
						String posterResult = Poster.getPostResult(result,
								0);

						// The same "100" status rule as for votes decides success. Any other value
						// shows the generic cannot-process toast.
						if (posterResult.equals("100")) { // operation succeed
							handler.sendEmptyMessage(0);

						} else {
							handler.sendEmptyMessage(-1);

						}
					}
				}).start();

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == ActivitySimpleEditor.ACTIVITY_CODE) {
				Bundle bundle = data.getExtras();
				String action = bundle
						.getString(ActivitySimpleEditor.KEY_ACTION);
				String out_text = bundle
						.getString(ActivitySimpleEditor.KEY_OUT_TEXT);

				// The action string set when the editor was opened tells a new comment apart from
				// a reply.
				if (action.equals(ACTION_ADD_COMMENT)) {
					send_message(out_text, "", "");
				} else if (action.equals(ACTION_REPLY_COMMENT)) {
					String name = (String) clicked_map
							.get(PictureLister.CMT_FROM_NAME);
					if (name == null || name.length() == 0) {
						name = getString(R.string.funpica_user);
					}
					String uid = (String) clicked_map
							.get(PictureLister.CMT_FROM_UID);
					// The reply text is prefixed with the target's name, using the same fallback
					// name as the editor hint.
					send_message("@" + name + " " + out_text, uid, name);
				}
			}

			// After a successful login, the action passed to checkLogin comes back under
			// CALLING_FROM_WHO. The editor is then reopened for that action, so the user does not
			// have to tap again.
			if (requestCode == ActivityLogin.ACTIVITY_CODE
					|| requestCode == ActivityFBLoginFragment.ACTIVITY_CODE) {
				if (data.getExtras().containsKey(ActivityLogin.CALLING_FROM_WHO)) {
					String call_from_who = data.getExtras().getString(
							ActivityLogin.CALLING_FROM_WHO);
					if (call_from_who.equals(ACTION_ADD_COMMENT)) {
						add_comment();
					} else if (call_from_who.equals(ACTION_REPLY_COMMENT)) {
						reply_comment();
					}
				}

			}

		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}

}
