/*
 * Shows an administrator a list of photos awaiting review, pages in more rows as the user scrolls,
 * and sends approve, reject, hot and trending choices to the server. load_wall fetches a batch on
 * a worker thread and hands it to handleUiMessage, which builds or refreshes the
 * PhotoReviewConsoleAdpt and switches the loading, error and footer views. The is_loading flag
 * keeps only one fetch in flight at a time. Row clicks arrive through list_view_item_click, which
 * edits the shared array_list rows in place, opens a full-screen viewer or calls do_review. Paging
 * continues from the _ID of the last row held in array_list.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaro.moody.adapters.PhotoReviewConsoleAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.Poster;
import com.veldaro.moody.serializable.items.SerializedImageData;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityPhotoReviewConsole extends Activity {
	private	PhotoReviewConsoleAdpt adpt;
	private	String		TAG	=	"ActivityPhotoReviewConsole";
	/**
	 * Rows as raw Maps keyed by PictureLister constants. The adapter is built on this same list
	 * object, so appends followed by notifyDataSetChanged show up, while a refresh replaces the
	 * list and clears adpt so that a new adapter gets bound.
	 */
	private	ArrayList	array_list;
	
	LinearLayout			close_view;
	LinearLayout			header;
	TextView				category_text;
	ImageButton				refresh;
	ListView				list_view;
	View					list_view_footer;
	//last instance of the like, comment view
	View					list_view_last_like_view;
	FrameLayout				list_view_footer_load;
	FrameLayout				list_view_footer_failed;
	FrameLayout				loading_view;
	LinearLayout			error_view;
	LinearLayout			tap_to_refresh;
	LinearLayout			tap_to_retry;
	
	PopupWindow				image_popup;
	//loading flag
	boolean					is_loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_manager);
		
		close_view				=(LinearLayout)	findViewById(R.id.close_view);
		header					=(LinearLayout)	findViewById(R.id.header);
		category_text			=(TextView)		findViewById(R.id.category_text);
		refresh					=(ImageButton)	findViewById(R.id.refresh);
		loading_view			=(FrameLayout)	findViewById(R.id.loading_view);
		error_view				=(LinearLayout)	findViewById(R.id.error_view);
		tap_to_refresh			=(LinearLayout)	findViewById(R.id.tap_to_refresh);
	    list_view				=(ListView)		findViewById(R.id.listview);
        list_view_footer		= LayoutInflater.from(ActivityPhotoReviewConsole.this).inflate(R.layout.refresh_bottom_item,null);
        //loading sign
        list_view_footer_load	=(FrameLayout)	list_view_footer.findViewById(R.id.loading_bottom_item);
        //try again sign
        list_view_footer_failed	=(FrameLayout)	list_view_footer.findViewById(R.id.failed_bottom_item);
        tap_to_retry			=(LinearLayout)	list_view_footer.findViewById(R.id.tap_to_retry);
        // Only the loading sign shows in the footer at first; handleUiMessage swaps it for the
        // retry sign when a fetch fails or returns nothing.
        list_view_footer_failed.setVisibility(View.GONE);
        
        array_list	= new ArrayList();

        list_view.setOnScrollListener(onscroll_listener);
        close_view.setOnClickListener(click_listener);
        refresh.setOnClickListener(click_listener);
	    tap_to_refresh.setOnClickListener(click_listener);
        tap_to_retry.setOnClickListener(click_listener);
        
		// "0" asks for the first page and also tells load_wall to drop any existing rows.
		load_wall("0");
	}
	View.OnClickListener click_listener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both refresh controls restart from the first page, discarding the rows already
			// loaded.
			if(v == tap_to_refresh || v == refresh){
				load_wall("0");
			}
			else if(v == tap_to_retry){
				tap_to_retry();
			}
			else if(v == close_view){
				ActivityPhotoReviewConsole.this.finish();
			}
		}
	};
	AbsListView.OnScrollListener onscroll_listener	= new AbsListView.OnScrollListener() {
		//position
		int		last_item		= 0;
		int		first_item		= 0;
		boolean	is_moved_up		= false;

		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Paging starts when scrolling settles with the last position visible. getCount
			// includes the footer, so with 20 rows the footer at index 20 must be on screen. A
			// list whose first batch had 9 rows or fewer has no footer and never pages this way,
			// and the failed-sign check stops repeated loads after a failure until retry is
			// tapped.
			if(list_view!=null && list_view.getChildCount()>=1){
				first_item	= list_view.getFirstVisiblePosition();
				last_item	= list_view.getFirstVisiblePosition();
				if(list_view.getLastVisiblePosition()==list_view.getCount()-1
					&&	list_view.getFooterViewsCount()>0
					&&	list_view_footer_failed.getVisibility()!=View.VISIBLE
				){
					tap_to_retry();
				}
			}

		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	View.OnClickListener list_view_item_click	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row index comes from the clicked view's tag, which must hold an Integer.
			int list_view_position	= (Integer) v.getTag();
			Map this_map	= (Map) array_list.get(list_view_position);
			switch(v.getId()){
			case R.id.image:
				popup_image(list_view_position);
				break;
			case R.id.play:
				popup_image(list_view_position);
				break;
			case R.id.yes:
				// "0" approves and "99" rejects; this is the visibility code sent by do_review and
				// stored in the row on success.
				do_review(list_view_position,"0");
				break;
			case R.id.no:
				do_review(list_view_position,"99");
				break;
			case R.id.hot:{
				CheckBox hot_check	=	((CheckBox)	v);
				String hot_state	= "";
				// Hot and trending are stored as "1" when checked and "2" when cleared. The change
				// stays in the row only and goes to the server with the next yes or no review.
				if(hot_check.isChecked()){
					hot_state		=	"1";
				}
				else{
					hot_state		=	"2";
				}
				this_map.put(PictureLister.HOT,hot_state);
				array_list.set(list_view_position,this_map);
				adpt.notifyDataSetChanged();
				break;}
			case R.id.trending:{
				CheckBox trending_check	=	((CheckBox)	v);
				String trending_state	= "";
				if(trending_check.isChecked()){
					trending_state		=	"1";
				}
				else{
					trending_state		=	"2";
				}
				this_map.put(PictureLister.TRENDING,trending_state);
				array_list.set(list_view_position,this_map);
				adpt.notifyDataSetChanged();
				break;}
			default:
				break;
			}

		};
	};
	
	private void do_review(final int position,final String visibility) {
		// Out-of-range positions are ignored, e.g. position 5 with 5 rows returns at once.
		if(position>=0&&position<=array_list.size()-1){
		}
		else{
			return;
		}
		final Map map		=	(Map) array_list.get(position);
		final String picture			=	(String) map.get(PictureLister.PICTURE);
		final String category_code		=	(String) map.get(PictureLister.CATEGORY_CODE);
		final String hot	=	(String) map.get(PictureLister.HOT);
		final String trending		=	(String) map.get(PictureLister.TRENDING);
		
		// Approval needs a category: a row with no "category_position" entry, or with "0", counts
		// as unselected, while rejecting with "99" skips this check.
		String category_index		= "0";
		if(map.containsKey("category_position")){
			category_index							=	(String) map.get("category_position");
		}
		if(visibility.equals("0") && category_index.equals("0")){
			Toast.makeText(this,"Please select category",Toast.LENGTH_LONG).show();
			return;
		}
		else if(!ActMgr.checkLogin(this,false,-1)){
			Toast.makeText(this,"please login.",Toast.LENGTH_LONG).show();
			return;
		}
		// Created here on the UI thread so its updates run there. Only a success (what 0) writes
		// the new visibility into the row; a failure (what 1) leaves the row unchanged and shows
		// nothing.
		final Handler handler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==0){
					map.put(PictureLister.VISIBILITY,visibility);
					array_list.set(position,map);
					if(adpt!=null){
						adpt.notifyDataSetChanged();
					}
				}
			}
		};
	    Thread thread=new Thread(
	    	new Runnable() {
		     	 @Override
		     	  public void run() {
		     		String result	=	PictureLister.admin_do_picture_review(
		     				picture,
		     				category_code,
		     				visibility,
		     				hot,
		     				trending
		     		);
		     		// The server reply counts as success only when its result code is "100".
		     		if(Poster.getPostResult(result,0).equals("100")){
			     		handler.sendMessage(handler.obtainMessage(0,result));
		     		}
		     		else{
			     		handler.sendMessage(handler.obtainMessage(1,result));
		     		}
	    		    Log.v("like result",result);
		     	  }
		   }
	    );
	    thread.start();
		
	}
	private void popup_image(int position) {
		// A null adapter is only logged; the intent is still built from array_list.
		if(adpt==null){
			Log.v("","list view adapter is null");
		}
		
	  	Intent intent	= new Intent(ActivityPhotoReviewConsole.this, ActivityFullImageView.class);
	 	ArrayList<SerializedImageData> list = 	new ArrayList<SerializedImageData>();
	 	// Hands the viewer up to 10 rows starting at the tapped one, cut short at the list end and
	 	// stopping right after the first GIF. For example, tapping row 5 of 8 sends rows 5, 6 and
	 	// 7, and if row 6 is ".gif" only rows 5 and 6.
	 	for(int i=position;i<position+10;i++){
	 		if(i<0){
	 			continue;
	 		}
	 		else if(i>array_list.size()-1){
	 			break;
	 		}
	 		HashMap<String,String> map	= 	(HashMap<String, String>) array_list.get(i);
	 		SerializedImageData	image_data	= SerializedImageData.getImageData(map);
	     	list.add(image_data);
	     	if(image_data.get_type().equals(".gif")){
	     		break;
	     	}
	 	}
	  	intent.putExtra(ActivityFullImageView.IN_LIVE_WALL_LIST,	list);
        startActivityForResult(intent,ActivityFullImageView.ACTIVITY_CODE);
        overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
	  	return;
	}
    public void load_wall(final String last_item_id) {
    	// Returns early while a fetch is running, so taps and scroll events during a load are
    	// dropped rather than queued.
    	if(is_loading){
    		Log.v("","it is loading");
    		return ;
    	}
		is_loading	= true;
    	refresh.setVisibility(View.GONE);
    	loading_view.setVisibility(View.VISIBLE);
    	error_view.setVisibility(View.GONE);
	   	Thread thread=new Thread(new Runnable() {
		     @SuppressWarnings({ "unchecked" })
			 @Override
		     	  public void run() {
			 		// Runs off the UI thread; a null map is treated as a failure and an empty one
			 		// as no more photos.
			 		Map map = 	PictureLister.admin_get_new_photo(last_item_id);
			 		if(map==null){
			 			handleUiMessage.sendEmptyMessage(1);
			 		}
			 		else if(map.size()==0){
			 			handleUiMessage.sendEmptyMessage(2);
			 		}
			 		else{
			 			// The rows are added on the UI thread, where the adapter reads the list.
			 			handleUiMessage.post(new Runnable() {
			 				@Override
			 				public void run() {
			 					// A first-page load replaces the list and clears adpt, so
			 					// handleUiMessage builds a fresh adapter on it instead of
			 					// notifying one bound to the old list.
			 					if(last_item_id.equals("0")){
			 						array_list	= new ArrayList();
			 						adpt		= null;
			 					}
			 					else if(array_list==null){
			 						array_list	= new ArrayList();
			 					}
			 					// The batch map is keyed by integer positions 0 to size-1 and is
			 					// read in that order.
			 					for(int i=0;i<map.size();i++){
			 						array_list.add(map.get(i));
			 					}
			 					Message msg	= new Message();
			 					msg.what	= 0;
			 					msg.obj		= array_list;
			 					handleUiMessage.sendMessage(msg);
			 				}
			 			});
			 		}
		     	  }
		   }
	    );
    	
    	thread.start();
    }
	  /**
	   * Message codes: 0 means rows are available in msg.obj, 1 means the request failed, and 2
	   * means no new rows. Whatever the code, the refresh button returns, the spinner hides and
	   * is_loading is cleared at the end.
	   */
	  Handler handleUiMessage=new Handler(){
			@Override
	      public void handleMessage(Message msg) {
			  super.handleMessage(msg);
			  if(msg.what==0){
		        	if(adpt==null){
		        		
		        		adpt	=	new PhotoReviewConsoleAdpt(ActivityPhotoReviewConsole.this, (ArrayList) msg.obj,list_view_item_click);
			        	// The footer is added only when the first batch holds more than 9 rows and
			        	// none is attached yet, so refreshes don't stack footers. Adding it before
			        	// setAdapter keeps it working on older ListView versions.
			        	if(adpt.getCount()>9 && list_view.getFooterViewsCount()==0){
					        list_view.addFooterView(list_view_footer);
			        	}
			            list_view.setAdapter(adpt);
		        	}
		        	else{
			        	adpt.notifyDataSetChanged();
		        	}
					error_view.setVisibility(View.GONE);
					list_view_footer_failed.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.VISIBLE);
			  }
			  else if(msg.what==1){
				  // A failure with no rows shows the full-screen error. With rows it shows the
				  // retry sign in the footer, so the loaded rows stay visible.
				  if(adpt==null || adpt.getCount()<1){
					  list_view_footer_failed.setVisibility(View.GONE);
					  list_view_footer_load.setVisibility(View.GONE);
					  error_view.setVisibility(View.VISIBLE);
				  }
				  else{
						list_view_footer_failed.setVisibility(View.VISIBLE);
						list_view_footer_load.setVisibility(View.GONE);
						error_view.setVisibility(View.GONE);
				  }
			  }
			  else if(msg.what==2){
					// An empty batch also shows the retry sign, so the user can ask again later
					// from the same last id.
					error_view.setVisibility(View.GONE);
					list_view_footer_load.setVisibility(View.GONE);
					list_view_footer_failed.setVisibility(View.VISIBLE);
			  }
			  refresh.setVisibility(View.VISIBLE);
			  loading_view.setVisibility(View.GONE);
			  is_loading	= false;
	      }
	 };
		private void tap_to_retry() {
			// With no rows there is no last _ID to continue from, so nothing happens. Otherwise
			// the footer switches back to loading and the next page starts after the last row's
			// _ID, e.g. a last row with _ID "57" calls load_wall("57").
			if(array_list.size()>0){
				list_view_footer_failed.setVisibility(View.GONE);
				list_view_footer_load.setVisibility(View.VISIBLE);
	 			Map map				=	(Map) array_list.get(array_list.size()-1);
	 			String _last_number	=	(String) map.get(PictureLister._ID);
				load_wall(_last_number);
				Log.v("scroll list","load more wall last item "+_last_number);
			}
    }
	    
      
     @Override
       public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // The viewer's result is not used; only the default handling runs.
    	 super.onActivityResult(requestCode, resultCode, data); 
      }
}
