/*
 * Shows image entries in a grid and returns the user's choice to the caller. onCreate reads the
 * multi-select and camera flags from the intent extras, loads entries through ImageWorker and,
 * when any are returned, hands them to GalleryAdpt together with those flags. The close button
 * cancels. In multi-select mode the done button returns the adapter's checked values as a string
 * array, and a successful camera result returns GlobParams.TEMP_SHOOT as the single selected item.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldaro.moody.adapters.GalleryAdpt;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class ActivityFileBrowser extends Activity 
{
	public static int ACTIVITY_CODE = GlobParams.ACTIVITY_CODE_FILE_BROWSER;
	/**
	 * Boolean extras; each stays false when absent.
	 */
	public static String KEY_MULTI_SELECT = "KEY_MULTI_SELECT";
	public static String KEY_NEED_CAM = "KEY_NEED_CAM";
	/**
	 * Result keys: a single item for the camera path, an array for the done button.
	 */
	public static String RESULT_SELECTED_ITEM = "RESULT_SELECTED_ITEM";
	public static String RESULT_SELECTED_ITEM_LIST = "RESULT_SELECTED_ITEM_LIST";
	
	private ArrayList<Map<String, String>> listOfImagesPath;
	private GridView gallery;
	private GalleryAdpt gallery_adpt;
	private ImageButton close, done;
	private TextView title;
	
	private boolean multi_select = false;
	private boolean need_cam = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_file_browser);
        gallery =  (GridView) findViewById(R.id.gallery_view);
        
        close = (ImageButton) findViewById(R.id.close);
        done = (ImageButton) findViewById(R.id.refresh);
        
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.file_browser));
        
        done.setImageResource(R.drawable.abc_ic_cab_done_holo_dark);
        close.setImageResource(R.drawable.ic_action_cancel_holo_dark);
        
        close.setOnClickListener(click);
        done.setOnClickListener(click);
        
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        if(bundle.containsKey(KEY_MULTI_SELECT))
        multi_select = bundle.getBoolean(KEY_MULTI_SELECT);
        
        if(bundle != null)
        if(bundle.containsKey(KEY_NEED_CAM))
        need_cam = bundle.getBoolean(KEY_NEED_CAM);
        
        // Without multi-select there is no done button, so the activity ends only through close or
        // a camera result.
        if(!multi_select)
        {
        	done.setVisibility(View.GONE);
        }
        
        // RetrieveImageUrls may return null, in which case no adapter is set and the done button
        // cancels.
        listOfImagesPath = ImageWorker.RetrieveImageUrls(this);
        
        if(listOfImagesPath != null)
        {
        	gallery_adpt = new GalleryAdpt(this, listOfImagesPath, multi_select, need_cam);
        	gallery.setAdapter(gallery_adpt);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only an OK result for the camera request is handled; any other request or a cancelled
    	// result leaves the browser open.
    	if(resultCode == RESULT_OK)if(requestCode == GlobParams.ACTIVITY_CODE_CAMERA_INTENT)
    	{
    		this.getIntent().putExtra(RESULT_SELECTED_ITEM, GlobParams.TEMP_SHOOT);
    		this.setResult(Activity.RESULT_OK, this.getIntent());
    		this.finish();
    	}
    	
    }
    
    private View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	if(v == close)
        	{
        		ActivityFileBrowser.this.setResult(Activity.RESULT_CANCELED);
        		ActivityFileBrowser.this.finish();
        	}
        	else if(v == done)
        	{
        		// A missing adapter or an empty selection both return RESULT_CANCELED, so the
        		// caller never receives an empty array.
        		if(gallery_adpt == null)
        		{
        			ActivityFileBrowser.this.setResult(Activity.RESULT_CANCELED);
            		ActivityFileBrowser.this.finish();
            		return;
        		}
        		if(gallery_adpt.getCheckedItems().size() < 1)
        		{
        			ActivityFileBrowser.this.setResult(Activity.RESULT_CANCELED);
            		ActivityFileBrowser.this.finish();
            		return;
        		}
        		String[] list = new String[gallery_adpt.getCheckedItems().size()];
        		
        		// Filling from the end reverses the iteration order: values a, b, c give the list
        		// [c, b, a].
        		int i = list.length;
        		for (String s : gallery_adpt.getCheckedItems().values())
        		{
        			list[--i] = s;
        			
        		}
        		// The launch intent is reused as the result, so the caller's original extras come
        		// back alongside the list.
        		ActivityFileBrowser.this.getIntent().putExtra(RESULT_SELECTED_ITEM_LIST, list);
        		ActivityFileBrowser.this.setResult(Activity.RESULT_OK, ActivityFileBrowser.this.getIntent());
        		ActivityFileBrowser.this.finish();
        	}
        }
    };
}
