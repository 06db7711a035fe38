/*
 * Lists stored browse history from BrowseHistory and hands a chosen entry back to the caller.
 * Tapping an entry puts its category code and last item id on the launching intent and finishes
 * with RESULT_OK. Long-pressing marks an entry for removal in the adapter and reveals the delete
 * button, which removes the pending entries and rebuilds the list.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.moody.adapters.BrowseHistoryListAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.BrowseHistory;
import com.pompeiicity.funamt.R;

import java.util.Map;

public class ActivityBrowseHistory extends Activity {
    public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_BROWSE_HISTORY;

	private String TAG = "ActivityBrowseHistory";
    private ListView list_view;
	private TextView title;
	
	private BrowseHistoryListAdpt adpt = null;  
	private ImageButton close;
	private ImageButton delete;
	private LinearLayout error_view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_history_list);
		close = (ImageButton) findViewById(R.id.close);
		delete = (ImageButton) findViewById(R.id.refresh);
		title = (TextView) findViewById(R.id.title);
		list_view = (ListView) findViewById(R.id.listview);
		error_view = (LinearLayout) findViewById(R.id.error_view);


		title.setText(getString(R.string.browse_history));
		delete.setImageResource(R.drawable.trash_can_holo_dark);
		// Delete starts hidden and appears only after a long press marks an entry.
		delete.setVisibility(View.GONE);
		close.setOnClickListener(onclick_listener);
		delete.setOnClickListener(onclick_listener);

		Map<String,Map<String,String>> map = BrowseHistory.get_history();
		// With no history, adpt stays null and the item listeners are never set, so the list
		// cannot be tapped and delete does nothing.
		if (map.size() != 0) {
			adpt = new BrowseHistoryListAdpt(ActivityBrowseHistory.this, map);
			list_view.setAdapter(adpt);
			list_view.setOnItemLongClickListener(on_long_click);
			list_view.setOnItemClickListener(on_item_click);

			error_view.setVisibility(View.GONE);
		}

	}

	View.OnClickListener onclick_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == close) {
				finish();
            } else if (v == delete) {
				if (adpt != null) {
					
					// After removal the history is read again. An empty result swaps the list for
					// the error view; otherwise a new adapter replaces the old one and its pending
					// selection, and delete hides again.
					BrowseHistory.remove_history(adpt.getPendingRemoval());
					Map<String,Map<String,String>> map = BrowseHistory.get_history();
					if (map.size() == 0) {
						list_view.setVisibility(View.GONE);
						error_view.setVisibility(View.VISIBLE);
					} else {
						adpt = new BrowseHistoryListAdpt(ActivityBrowseHistory.this, map);
						list_view.setAdapter(adpt);
						delete.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	AdapterView.OnItemClickListener on_item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			if (adpt != null) {
				Map<String,String> passing_map = (Map<String,String>) adpt.getItem(position);
				// The result rides on the activity's own launch intent, which setResult hands back
				// to the caller.
				getIntent().putExtra(BrowseHistory.KEY_CATEGORY_CODE, passing_map.get(BrowseHistory.KEY_CATEGORY_CODE));
				getIntent().putExtra(BrowseHistory.KEY_LAST_ITEM_ID, passing_map.get(BrowseHistory.KEY_LAST_ITEM_ID));
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	};

	AdapterView.OnItemLongClickListener on_long_click = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
			// Registered only after adpt is built, so it is non-null here. The press turns on
			// checkboxes and ticks this row's box through the holder in its tag. It also records
			// the position as pending removal, and returning true keeps a normal click from firing
			// too.
			adpt.setShowCheckBox(true);
			BrowseHistoryListAdpt.Holder holder = (BrowseHistoryListAdpt.Holder) v.getTag();
			holder.check_box.setChecked(true);
			adpt.setPendingRemoval(position);
			delete.setVisibility(View.VISIBLE);
			return true;

		}
	};


}
