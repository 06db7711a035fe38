/*
 * Shows a list of text items, optionally with icon resources or icon URLs, in a PopupWindow as
 * wide as the screen and anchored below a given view. Every shorter constructor forwards to the
 * five-argument one, passing null for any array it lacks. That constructor packs the arrays into
 * one map for SimpleIconTextAdpt, inflates the layout, builds the popup and wires item clicks. The
 * adapter's selected index is written by show or setSelectedItem and applied when show refreshes
 * the list.
 */
package com.veldaro.moody.customized.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldaro.moody.adapters.SimpleIconTextAdpt;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.HashMap;

public class DialogDropDown {
	private PopupWindow popup;//popup
	private SimpleIconTextAdpt simple_adpt;//simple adapter
	
	public DialogDropDown(Context context,  String[] text_list,  final AdapterView.OnItemClickListener click){
		this(context, text_list, null, null, click);
	}
	public DialogDropDown(Context context,  String[] text_list, int[] icon_list, final AdapterView.OnItemClickListener click){
		this(context, text_list, icon_list, null, click);
	}
	public DialogDropDown(Context context,  String[] text_list, String[] url_list, AdapterView.OnItemClickListener click){
		this(context, text_list, null, url_list, click);
	}
	
	public DialogDropDown(Context context, int title, String[] text_list, AdapterView.OnItemClickListener click){
		this(context, text_list, null, null, click);
	}
	
	public DialogDropDown(Context context, String[] text_list, int[] icon_list, String[] url_list, final AdapterView.OnItemClickListener click){
		
		// A null array is still stored under its key, so the map always holds all three keys.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(SimpleIconTextAdpt.KEY_TEXT, text_list);
		map.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, icon_list);
		map.put(SimpleIconTextAdpt.KEY_ICON_URL, url_list);
		
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_drop_down, null);
		ListView simple_list_view = (ListView)v.findViewById(R.id.listview);
		TextView title_view = (TextView)v.findViewById(R.id.title);
		View separator = v.findViewById(R.id.seperator1);

		// The third argument is where DialogMoveUp passes its selected index; here it starts at -1
		// until show(View,int) or setSelectedItem writes mSelected_index.
		if(simple_adpt == null) simple_adpt = new SimpleIconTextAdpt(context, map, -1, R.layout.item_icon_text_selection_white);
		simple_list_view.setAdapter(simple_adpt);
		
		// Width is the screen width in pixels from ImageWorker; height wraps the list content.
		if(popup == null) popup = new PopupWindow(v, ImageWorker.getScreenSize(context).x, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable, with a background drawable set, lets a touch outside
		// the popup close it.
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.nothing));
		
		
		simple_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The caller's listener may be null; the popup closes after a pick either way.
				if(click != null) click.onItemClick(parent, view, position, id);
				popup.dismiss();
			}
		});
		
		popup.setAnimationStyle(R.style.DropDownMenuAnimation);
		popup.update();
	}


	public void show(View main_view, int selected_item){
		// The index is set before notifyDataSetChanged so the list redraws with the new selection
		// before it appears under main_view.
		simple_adpt.mSelected_index = selected_item;
		simple_adpt.notifyDataSetChanged();
		popup.showAsDropDown(main_view);
	}
	
	public void show(View main_view){
		simple_adpt.notifyDataSetChanged();
		popup.showAsDropDown(main_view);
	}
	
	/**
	 * Only stores the index; it takes effect on the next show, which refreshes the adapter.
	 */
	public void setSelectedItem(int selected_item){
		simple_adpt.mSelected_index = selected_item;
	}
}
