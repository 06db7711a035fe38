/*
 * Binds picture maps to rows that show a meme title, top and bottom text, an image scaled to the
 * screen width, a play button for gif or video files, and yes/no buttons coloured by the is_meme
 * value. Rows are recycled through convertView, and each Holder is kept in the view's tag. Each
 * Holder owns an ImageLoader and records in url the image it currently shows, so asynchronous
 * callbacks drop results for a url the row no longer displays. Every clickable child shares one
 * listener and carries its position as its tag.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.ImageLoader;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.util.ArrayList;
import java.util.Map;

public class AdminMemePictureManagerAdpt extends BaseAdapter
{
    
    private Context mContext;
    private String TAG = "AdminMemePictureManagerAdpt";
    private ArrayList<Map> mList;
    private View.OnClickListener mClickListener;
    int screen_width;
    /**
     * Truncated to an int, so a density of 2.75 counts as 2 and the side margin becomes 40 px
     * rather than 55.
     */
    int screen_density;
    
    public AdminMemePictureManagerAdpt(Context context, ArrayList<Map> list, View.OnClickListener click_listener)
    {
        mContext = context;
        mList = list;
        screen_density = (int) mContext.getResources().getDisplayMetrics().density;
        // The image width is the screen width less 20 density units; a 1080 px screen at density 3
        // gives 1020.
        screen_width = ImageWorker.getScreenSize(mContext).x - screen_density * 20;
        mClickListener = click_listener;
    }
    
    public int getCount()
    {
        return mList.size();
    }
    
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * The accessors at this line and the next let the click handler fetch a row's full or
     * thumbnail link by its tagged position.
     */
    public String getImageUrl(int position)
    {
        Map map = mList.get(position);
        return (String) map.get(PictureLister.DIRECT_LINK_FULL);
    }
    
    public String getThumbnailUrl(int position)
    {
        Map map = mList.get(position);
        return (String) map.get(PictureLister.DIRECT_LINK_THN);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Map map = mList.get(position);
        
        String picture = (String) map.get(PictureLister.PICTURE);
        // A title that is missing or not a String becomes empty instead of failing the cast.
        String title = map.get(PictureLister.TITLE) instanceof String ? (String) map.get(PictureLister.TITLE) : "";
        String distributer_name = (String) map.get(PictureLister.DISTRIBUTER_NAME);
        String distributer_uid = (String) map.get(PictureLister.DISTRIBUTER_UID);
        String mood_message = (String) map.get(PictureLister.MOOD_MESSAGE);
        String feeling = (String) map.get(PictureLister.FEELING);
        String thn_image_url = (String) map.get(PictureLister.DIRECT_LINK_THN);
        String like_count = (String) map.get(PictureLister.LIKE_COUNT);
        String cmt_count = (String) map.get(PictureLister.CMT_COUNT);
        String share_count = (String) map.get(PictureLister.SHARE_COUNT);
        String file_type = (String) map.get(PictureLister.FILE_TYPE);
        String is_meme = (String) map.get(PictureLister.IS_MEME);
        String hot = (String) map.get(PictureLister.HOT);
        String trending = (String) map.get(PictureLister.TRENDING);
        String category_code = (String) map.get(PictureLister.CATEGORY_CODE);
        
        // category_position is optional and stays empty when the map lacks it.
        String category_position = "";
        if (map.containsKey("category_position"))
        {
            category_position = (String) map.get("category_position");
        }
        
        String meme_title_text = (String) map.get(PictureLister.MEME_LIST_MEME_TITLE);
        String meme_top_text = (String) map.get(PictureLister.MEME_LIST_TOP_TEXT);
        String meme_bottom_text = (String) map.get(PictureLister.MEME_LIST_BOTTOM_TEXT);
        
        // Width and height must be numeric strings; a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int image_width = Integer.parseInt((String) map.get(PictureLister.IMAGE_WIDTH));
        int image_height = Integer.parseInt((String) map.get(PictureLister.IMAGE_HEIGHT));
        
        final String profile_photo = (String) map.get(PictureLister.PROFILE_PHOTO);
        Holder holder;
        final String full_image_url;
        // For gif files the thumbnail link is loaded as the full image; other types use
        // DIRECT_LINK_FULL.
        if (file_type.equals(GlobParams.FORMAT_GIF))
        {
            full_image_url = thn_image_url;
        }
        else
        {
            full_image_url = (String) map.get(PictureLister.DIRECT_LINK_FULL);
        }
        
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Views are inflated only for a new row; recycled rows reuse the Holder stored in
            // their tag.
            convertView = inflater.inflate(R.layout.item_admin_meme_picture_manager, null);
            
            holder = new Holder();
            holder.holder = (LinearLayout) convertView.findViewById(R.id.holder);
            holder.play_button = (ImageButton) convertView.findViewById(R.id.play);
            holder.progress = (LinearLayout) convertView.findViewById(R.id.progress);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.meme_title = (TextView) convertView.findViewById(R.id.meme_title);
            holder.top_text = (TextView) convertView.findViewById(R.id.top_text);
            holder.bottom_text = (TextView) convertView.findViewById(R.id.bottom_text);
            holder.yes = (Button) convertView.findViewById(R.id.yes);
            holder.no = (Button) convertView.findViewById(R.id.no);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }
        
        // An empty meme title falls back to the picture title; a null meme title would throw here.
        holder.meme_title.setText(meme_title_text.length() != 0 ? meme_title_text : title);
        holder.top_text.setText(meme_top_text);
        holder.bottom_text.setText(meme_bottom_text);
        
        // Clears any image source left by a recycled row; the picture itself is drawn as the
        // background.
        holder.image.setImageResource(R.drawable.nothing);
        
        // "1" highlights yes, "2" highlights no, and any other value leaves both buttons grey.
        if (is_meme.equals("1"))
        {
            holder.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_green));
            holder.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
        }
        else if (is_meme.equals("2"))
        {
            holder.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
            holder.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_green));
        }
        else
        {
            holder.yes.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
            holder.no.setBackgroundColor(mContext.getResources().getColor(R.drawable.donna_grey));
        }
        
        // Height keeps the picture's aspect ratio: 800 by 600 at width 1020 gives 600 × 1.275 =
        // 765.
        if (image_width > 0 && image_height > 0)
        {
            holder.image.getLayoutParams().width = screen_width;
            holder.image.getLayoutParams().height = (int) (image_height * ((float) screen_width / (float) image_width));
        }
        else
        {
            // Unknown dimensions give a square box, which imageLoaded resizes once the real bitmap
            // arrives.
            holder.image.getLayoutParams().width = screen_width;
            holder.image.getLayoutParams().height = screen_width;
        }
        
        // Gif needs an exact match, while video only needs the file type to end with the video
        // format.
        if (file_type.equals(GlobParams.FORMAT_GIF))
        {
            holder.play_button.setVisibility(View.VISIBLE);
        }
        else if (file_type.endsWith(GlobParams.FORMAT_VOD))
        {
            holder.play_button.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.play_button.setVisibility(View.GONE);
        }
        
        setOnClickListener(holder, position);
        // Created lazily once per holder and kept across rebinds, so its is_loading flag describes
        // this row view's last load.
        if (holder.image_photo_imageLoader == null)
        {
            holder.image_photo_imageLoader = new ImageLoader();
        }
        
        // While this row's own load is running nothing is started; a recycled view rebound to
        // another image starts its own load.
        if (!holder.image_photo_imageLoader.is_loading || !full_image_url.equals(holder.url))
        {
            holder.url = full_image_url;
            // A cache entry whose reference has been cleared counts as missing and leads to a
            // fresh load.
            if (holder.image_photo_imageLoader.bitmapCache.containsKey(full_image_url)
                    && holder.image_photo_imageLoader.bitmapCache.get(full_image_url).get() != null)
            {
                holder.progress.setVisibility(View.INVISIBLE);
                Bitmap bmp = holder.image_photo_imageLoader.bitmapCache.get(full_image_url).get();
                // The height comes from the real bitmap: 500 by 1000 at width 1020 gives 2040.
                int this_image_height = (int) (bmp.getHeight() * ((float) screen_width / bmp.getWidth()));
                holder.image.getLayoutParams().width = screen_width;
                holder.image.getLayoutParams().height = this_image_height;
                PublicCalls.setBackground(holder.image, bmp);
            }
            else
            {
                holder.progress.setVisibility(View.VISIBLE);
                holder.image.setBackgroundResource(R.drawable.donna_tiny_grey);
                // The callback writes to this captured holder only while it still wants this url;
                // a view recycled to another row in the meantime is left alone.
                final Holder captured_holder = holder;
                holder.image_photo_imageLoader.loadBitmap(mContext, full_image_url, -1, new ImageLoader.BitmapCallback()
                {
                    public void imageLoaded(Bitmap bmp, String url)
                    {
                        if (!url.equals(captured_holder.url))
                        {
                            return;
                        }
                        if (bmp != null)
                        {
                            // Uses the map's dimensions captured from getView; the box is resized
                            // only when they were zero, because otherwise it was already sized
                            // from them.
                            if (image_width == 0 || image_height == 0)
                            {
                                int image_height = (int) (bmp.getHeight() * ((float) screen_width / bmp.getWidth()));
                                captured_holder.image.getLayoutParams().width = screen_width;
                                captured_holder.image.getLayoutParams().height = image_height;
                            }
                            PublicCalls.setBackground(captured_holder.image, bmp);
                        }
                        else
                        {
                            Log.v("url null", url);
                        }
                        captured_holder.progress.setVisibility(View.INVISIBLE);
                    }
                    
                    public void imageOnload(int total, int downloaded, String url)
                    {
                        if (!url.equals(captured_holder.url))
                        {
                            return;
                        }
                        // Progress uses the full screen width, not the margined field it shadows:
                        // 250 of 1000 bytes on a 1080 px screen gives 270 px. The float division
                        // does not throw when total is 0.
                        int screen_width = ImageWorker.getScreenSize(mContext).x;
                        float q = (float) downloaded / (float) total;
                        float progress_width = screen_width * q;
                        ViewGroup.LayoutParams params = captured_holder.progress.getLayoutParams();
                        params.width = (int) progress_width;
                        captured_holder.progress.setLayoutParams(params);
                    }
                    
                    public void imageFailed(String exception, String url)
                    {
                        if (!url.equals(captured_holder.url))
                        {
                            return;
                        }
                        // A failed load only hides the progress bar and leaves the grey
                        // placeholder background in place.
                        captured_holder.progress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
        
        return convertView;
    }
    
    /**
     * The seven clickable children share one listener, and each carries the position as its tag so
     * the handler can find the row.
     */
    private void setOnClickListener(final Holder holder, int position)
    {
        if (mClickListener != null)
        {
            holder.image.setOnClickListener(mClickListener);
            holder.play_button.setOnClickListener(mClickListener);
            holder.yes.setOnClickListener(mClickListener);
            holder.no.setOnClickListener(mClickListener);
            holder.meme_title.setOnClickListener(mClickListener);
            holder.top_text.setOnClickListener(mClickListener);
            holder.bottom_text.setOnClickListener(mClickListener);
            
            holder.meme_title.setTag(position);
            holder.top_text.setTag(position);
            holder.bottom_text.setTag(position);
            holder.image.setTag(position);
            holder.play_button.setTag(position);
            holder.yes.setTag(position);
            holder.no.setTag(position);
        }
    }
    
    static class Holder
    {
        LinearLayout holder;
        LinearLayout progress;
        ImageView image;
        ImageLoader image_photo_imageLoader;
        // the image url this row shows now
        String url;
        TextView meme_title;
        TextView top_text;
        TextView bottom_text;
        Button yes;
        Button no;
        ImageButton play_button;
    }
    
}
