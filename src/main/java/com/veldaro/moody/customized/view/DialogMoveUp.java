/*
 * Builds a list popup, with an optional title, that spans the screen width, rises from the bottom
 * of the window with a move-up animation and passes item clicks to the caller before closing.
 * Every shorter constructor passes -1 for a missing title or selected index and null for missing
 * icon arrays into the seven-argument constructor, which does all the setup. The adapter receives
 * the starting selection at construction. show overwrites that selection and refreshes the list
 * before display.
 */
package com.veldaro.moody.customized.view;

import android.content.Context;
import android.view.Gravity;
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

public class DialogMoveUp {
	private PopupWindow popup;//popup
	private SimpleIconTextAdpt simple_adpt;//simple adapter
	
	public DialogMoveUp(Context context, int title_str_id, String[] text_list, int selected_index, final AdapterView.OnItemClickListener click){
		this(context, title_str_id, text_list, null, null, selected_index, click);
	}
	public DialogMoveUp(Context context, String[] text_list,  final AdapterView.OnItemClickListener click){
		this(context, -1, text_list, null, null, -1, click);
	}
	public DialogMoveUp(Context context, String[] text_list, int selected_index, final AdapterView.OnItemClickListener click){
		this(context, -1, text_list, null, null, selected_index, click);
	}
	public DialogMoveUp(Context context,  String[] text_list, int[] icon_list, final AdapterView.OnItemClickListener click){
		this(context, -1, text_list, icon_list, null, -1, click);
	}
	public DialogMoveUp(Context context,  String[] text_list, String[] url_list, AdapterView.OnItemClickListener click){
		this(context, -1, text_list, null, url_list, -1, click);
	}
	
	public DialogMoveUp(Context context, int title_str_id, String[] text_list, int[] icon_list, String[] url_list, int selected_index, final AdapterView.OnItemClickListener click){
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(SimpleIconTextAdpt.KEY_TEXT, text_list);
		map.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, icon_list);
		map.put(SimpleIconTextAdpt.KEY_ICON_URL, url_list);
		
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_move_up, null);
		ListView simple_list_view = (ListView)v.findViewById(R.id.listview);
		TextView title_view = (TextView)v.findViewById(R.id.title);
		View separator = v.findViewById(R.id.seperator1);

		// -1 marks "no title": the title and its separator are both hidden so the list starts at
		// the top; any other value is used as a string resource id.
		if(title_str_id == -1){
			title_view.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		else{
			title_view.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			title_view.setText(title_str_id);
		}

		// The starting selection comes from the constructor argument, for example 2 through the
		// four-argument title constructor; constructors without that argument pass -1.
		if(simple_adpt == null) simple_adpt = new SimpleIconTextAdpt(context, map, selected_index);
		
		simple_list_view.setAdapter(simple_adpt);
		
		// Width is the screen width in pixels; height wraps the list.
		if(popup == null) popup = new PopupWindow(v, ImageWorker.getScreenSize(context).x, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.nothing));
		
		
		simple_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The caller's listener may be null; the popup is dismissed after every pick.
				if(click != null) click.onItemClick(parent, view, position, id);
				popup.dismiss();
			}
		});
		
		popup.setAnimationStyle(R.style.MoveUpMenuAnimation);
		popup.update();
	}


	public void show(View main_view, int selected_item){
		// The index given here replaces the one given at construction.
		simple_adpt.mSelected_index = selected_item;
		simple_adpt.notifyDataSetChanged();
		// Gravity.BOTTOM with zero offsets places the popup at the bottom of the window that holds
		// main_view, not next to main_view itself.
		popup.showAtLocation(main_view, Gravity.BOTTOM, 0, 0);
	}
}
