/*
 * Shows a list of text rows supplied by the caller, each with an optional icon, and returns the
 * tapped row. The caller puts parallel arrays in the extras under TEXT, ICON_URL, ICON_RESOURCE
 * and SELECTION_CODE, plus an optional SELECTED_INDEX for the adapter to mark. A tap writes the
 * row's text, position and selection code into the launching intent and returns RESULT_OK; the
 * close button returns RESULT_CANCELED.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldaro.moody.adapters.SimpleIconTextAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitySimpleListView extends Activity{
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_SIMPLE_LISTVIEW;
	//in bundle
	public static String SELECTION_CODE = "SELECTION_CODE";
	public static String TEXT = "TEXT";
	public static String ICON_URL = "ICON_URL";
	public static String ICON_RESOURCE = "ICON_RESOURCE";
	public static String SELECTED_INDEX = "SELECTED_INDEX";
	//out bundle
	public static String RESULT_TEXT = "RESULT_TEXT";
	public static String RESULT_POSITION = "RESULT_POSITION";
	public static String RESULT_SELECTION_CODE = "RESULT_SELECTION_CODE";
	
	private ListView list_view;
	private ImageButton close, refresh;
	private ArrayList<Map> array_list;
	private SimpleIconTextAdpt adpt;
	private String [] selection_code, array_text, array_icon_url;
	private int [] array_icon_resource;
	/**
	 * -1 is passed to the adapter when the caller names no preselected row.
	 */
	private int selected_index = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list_view);
		// find Ui element
		list_view = (ListView) findViewById(R.id.listview);
		close = (ImageButton)findViewById(R.id.close);
		refresh = (ImageButton)findViewById(R.id.refresh);
		Bundle bundle = getIntent().getExtras();
		// TEXT is the only required array; without it the screen closes at once without setting a
		// result. The casts below expect String arrays, an int array and an Integer.
		if (!bundle.containsKey(TEXT)){
			finish();
			return;
		}
		if (bundle.containsKey(SELECTION_CODE))
			selection_code = (String [])bundle.getSerializable(SELECTION_CODE);
		array_text = (String [])bundle.getSerializable(TEXT);
		if (bundle.containsKey(ICON_URL))
			array_icon_url = (String [])bundle.getSerializable(ICON_URL);
		if (bundle.containsKey(ICON_RESOURCE))
			array_icon_resource = (int [])bundle.getSerializable(ICON_RESOURCE);
		if (bundle.containsKey(SELECTED_INDEX))
			selected_index = (Integer)bundle.getSerializable(SELECTED_INDEX);
				
		// Icon arrays the caller left out go into the map as null.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(SimpleIconTextAdpt.KEY_TEXT, array_text);
		map.put(SimpleIconTextAdpt.KEY_ICON_URL, array_icon_url);
		map.put(SimpleIconTextAdpt.KEY_ICON_RESOURCE, array_icon_resource);
		adpt = new SimpleIconTextAdpt(this, map, selected_index);
		list_view.setAdapter(adpt);
		list_view.setOnItemClickListener(list_view_click);
		close.setOnClickListener(click);
		refresh.setOnClickListener(click);
	}
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == close){
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		}
	};
	private AdapterView.OnItemClickListener list_view_click = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes the parallel arrays directly, so selection_code must be at least as
			// long as array_text. When no codes were given, RESULT_SELECTION_CODE is an empty
			// string.
			getIntent().putExtra(RESULT_TEXT, array_text[position]);
			getIntent().putExtra(RESULT_POSITION, position);
			if (selection_code != null)
				getIntent().putExtra(RESULT_SELECTION_CODE, selection_code[position]);
			else
				getIntent().putExtra(RESULT_SELECTION_CODE, "");
			setResult(RESULT_OK, getIntent());
			finish();			
		}
	};	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.normal, R.anim.raise_down);
	}
}
