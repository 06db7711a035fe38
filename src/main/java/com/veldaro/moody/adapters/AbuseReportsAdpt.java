/*
 * Turns a list of abuse-report maps into list rows that show the report reason, the kind of
 * reported object, its text and thumbnail, and the review result. getView builds one row per
 * position. It caches the row as a soft reference inside that position's own map under KEY_VIEW
 * and ignores convertView. A cached row is reused only while its holder_name still equals the
 * report id. The status code decides whether the object area is shown, clickable and given an
 * image. loadImage reads a cached file first and otherwise hands the url to a DownloaderEx, whose
 * callbacks find the row again through getSoftView.
 */
package com.veldaro.moody.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.facilities.DownloaderEx;
import com.veldaro.moody.facilities.ImageWorker;
import com.pompeiicity.funamt.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class AbuseReportsAdpt extends BaseAdapter
{
    
    private Context mContext;
    private String TAG = "AbuseReportsAdpt";
    /**
     * The caller's maps, keyed by PictureLister constants; this adapter also writes into them,
     * adding the soft-referenced row under KEY_VIEW once it has been displayed.
     */
    private ArrayList<Map> mList;
    private View.OnClickListener mClickListener;
    /**
     * Converts 48 dp into pixels for decoded thumbnails; density 2.0 gives a 96 px square bound.
     */
    float screen_density;
    /**
     * Map key for the cached row; it is public and non-final, so every map lookup depends on its
     * current value.
     */
    public static String KEY_VIEW = "view";
    
    public AbuseReportsAdpt(Context context, ArrayList<Map> list, View.OnClickListener click_listener)
    {
        mContext = context;
        mList = list;
        screen_density = mContext.getResources().getDisplayMetrics().density;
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
     * Returns null when the list is null, the position is past the end, nothing is cached yet, or
     * the garbage collector has cleared the reference; every caller must then build a fresh row.
     */
    public View getSoftView(int position)
    {
        View view = null;
        if (mList == null)
        {
            view = null;
        }
        else if (position > mList.size() - 1)
        {
            view = null;
        }
        else if (mList.get(position).containsKey(KEY_VIEW))
        {
            // Only setSoftView stores values under this key, so the unchecked cast holds as long
            // as no other code writes it.
            SoftReference<View> sf = (SoftReference<View>) mList.get(position).get(KEY_VIEW);
            view = sf.get();
        }
        else
        {
            view = null;
        }
        return view;
    }
    
    /**
     * A soft reference lets the runtime reclaim rows under memory pressure instead of the list
     * pinning every row; mList.get throws for a position outside the list.
     */
    public void setSoftView(int position, View v)
    {
        SoftReference<View> sf = new SoftReference<View>(v);
        mList.get(position).put(KEY_VIEW, sf);
    }
    
    /**
     * Inflates with no parent and stores the position and report id in the Holder, so later binds
     * and download callbacks can check that the row still belongs to the same report.
     */
    private View createView(int position, String holder_name)
    {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_abuse_reports, null);
        Holder h = new Holder();
        h.report_reason = (TextView) v.findViewById(R.id.report_reason);
        h.object_container = (LinearLayout) v.findViewById(R.id.object_container);
        h.type = (TextView) v.findViewById(R.id.type);
        h.text = (TextView) v.findViewById(R.id.text);
        h.image = (ImageView) v.findViewById(R.id.image);
        h.result = (TextView) v.findViewById(R.id.result);
        h.position = position;
        h.holder_name = holder_name;
        v.setTag(h);
        return v;
    }
    
    /**
     * Compares the code with each reason constant in turn and falls back to the unknown string; a
     * null code throws from code.equals.
     */
    public static String getReasonByCode(Context context, String code)
    {
        String result = context.getString(R.string.unknown);
        if (code.equals(GlobParams.REPORT_POST_REASON_COPYRIGHT))
        {
            result = context.getString(R.string.copyright_violation);
        }
        else if (code.equals(GlobParams.REPORT_POST_REASON_SPAM))
        {
            result = context.getString(R.string.spam);
        }
        else if (code.equals(GlobParams.REPORT_POST_REASON_OFFENSIVE))
        {
            result = context.getString(R.string.offensive_material);
        }
        else if (code.equals(GlobParams.REPORT_ABUSE_REASON_BAD_PROFILE_INFO))
        {
            result = context.getString(R.string.inappropriate_profile_info);
        }
        else if (code.equals(GlobParams.REPORT_ABUSE_REASON_POST_INAPPROPRIATE_CONTENT))
        {
            result = context.getString(R.string.post_inappropriate_contents);
        }
        else if (code.equals(GlobParams.REPORT_ABUSE_REASON_POST_INAPPROPRIATE_COMMENT))
        {
            result = context.getString(R.string.post_inappropriate_comments);
        }
        return result;
        
    }
    
    /**
     * "1" is a post, "2" a comment, "3" a profile; any other code yields the unknown string.
     */
    public static String getReportTypeByCode(Context context, String code)
    {
        String result = context.getString(R.string.unknown);
        if (code.equals("1"))
        {
            result = context.getString(R.string.post);
        }
        else if (code.equals("2"))
        {
            result = context.getString(R.string.comment);
        }
        else if (code.equals("3"))
        {
            result = context.getString(R.string.profile);
        }
        return result;
    }
    
    /**
     * "1" investigating, "2" removed, "3" visible in unsafe mode; getView does not call this for
     * status "0".
     */
    public static String getReviewResultByCode(Context context, String code)
    {
        String result = context.getString(R.string.unknown);
        if (code.equals("1"))
        {
            result = context.getString(R.string.investigating);
        }
        else if (code.equals("2"))
        {
            result = context.getString(R.string.removed);
        }
        else if (code.equals("3"))
        {
            result = context.getString(R.string.set_as_visible_in_unsafe_mode);
        }
        return result;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Map map = mList.get(position);
        
        // The value read under the comment-id key serves as the row identity that is compared with
        // holder_name.
        String id = (String) map.get(PictureLister.ABUSE_REPORT_CMT_ID);
        String type = (String) map.get(PictureLister.ABUSE_REPORT_TYPE);
        String reason = (String) map.get(PictureLister.ABUSE_REPORT_REASON);
        String picture_id = (String) map.get(PictureLister.ABUSE_REPORT_PICTURE_ID);
        String comment_id = (String) map.get(PictureLister.ABUSE_REPORT_CMT_ID);
        String uid = (String) map.get(PictureLister.ABUSE_REPORT_UID);
        String status = (String) map.get(PictureLister.ABUSE_REPORT_STATUS);
        String text = (String) map.get(PictureLister.ABUSE_REPORT_TEXT);
        String time = (String) map.get(PictureLister.ABUSE_REPORT_TIME);
        String image_url = (String) map.get(PictureLister.ABUSE_REPORT_IMAGE_URL);
        
        // A missing or empty description is shown as the no-description string.
        if (text == null || text.length() == 0)
        {
            text = mContext.getString(R.string.no_description);
        }
        
        View v;
        Holder holder;
        // Rows come from the map's soft reference, so Android's recycled convertView is never
        // used.
        v = getSoftView(position);
        if (v == null)
        {
            v = createView(position, id);
            holder = (Holder) v.getTag();
            setSoftView(position, v);
        }
        else
        {
            holder = (Holder) v.getTag();
            if (!holder.holder_name.equals(id))
            {
                // A view for another report is replaced by a new one.
                v = createView(position, id);
                holder = (Holder) v.getTag();
                setSoftView(position, v);
            }
        }
        
        // Status "0" hides the result line; any other value shows its text, e.g. "2" shows
        // removed. A null status throws here.
        if (!status.equals("0"))
        {
            holder.result.setVisibility(View.VISIBLE);
            holder.result.setText(getReviewResultByCode(mContext, status));
        }
        else
        {
            holder.result.setVisibility(View.GONE);
        }
        
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so the label
        // lowercases the same way on every device.
        reason = mContext.getString(R.string.reported_as) + getReasonByCode(mContext, reason).toLowerCase(Locale.ENGLISH);
        holder.report_reason.setText(reason);
        // Each bind first shows the placeholder icon; loadImage replaces it once a bitmap is
        // available.
        holder.image.setImageResource(R.drawable.icon_roket);
        holder.text.setText(text);
        // Removed ("2") and invisible ("3") reports hide the image and text, make the container
        // unclickable and clear its background; neither a listener nor an image load is started
        // for them.
        if (status.equals("2"))
        {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.object_container.setClickable(false);
            holder.object_container.setBackgroundResource(R.drawable.nothing);
            holder.type.setText(R.string.content_removed);
        }
        else if (status.equals("3"))
        {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.object_container.setClickable(false);
            holder.type.setText(R.string.content_invisible);
            holder.object_container.setBackgroundResource(R.drawable.nothing);
        }
        else
        {
            // Every other status, including "0" and "1", shows the reported object, makes it
            // clickable and loads its thumbnail.
            holder.object_container.setBackgroundResource(R.drawable.transparent_background);
            holder.type.setText(getReportTypeByCode(mContext, type));
            holder.image.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
            holder.object_container.setClickable(true);
            setOnClickListener(holder, position);
            loadImage(holder, position, image_url);
        }
        
        return v;
    }
    
    /**
     * The cached file is decoded with -1 bounds; when it decodes, the method ends at once.
     * Otherwise, provided the holder still belongs to this position and has no running download, a
     * new DownloaderEx is created that writes to the same cache path, so the next bind finds the
     * file locally.
     */
    public void loadImage(Holder holder, final int position, String image_url)
    {
        String local_photo_url = GlobParams.getCache(image_url);
        if (local_photo_url.length() > 0 && new File(local_photo_url).exists())
        {
            Bitmap bmp = ImageWorker.getLocalBitmap(local_photo_url, mContext, -1, -1);
            if (bmp != null)
            {
                holder.image.setImageBitmap(bmp);
                return;
            }
        }
        
        if (position != holder.position)
        {
            return;
        }
        
        if (holder.funpic_download == null || !holder.funpic_download.isRunning)
        {
            // The target path equals the cache path checked above, so a finished download is
            // picked up by that check on the next bind.
            holder.funpic_download = new DownloaderEx(image_url, GlobParams.getCache(image_url), 100L, new DownloaderEx.Callback()
            {
                @Override
                public void onFailed(String file_url, String reason)
                {
                    // The failure and progress callbacks only look up the current row and return,
                    // so they change nothing on screen.
                    View v = getSoftView(position);
                    if (v == null)
                    {
                        return;
                    }
                    Holder holder = (Holder) v.getTag();
                    if (position != holder.position)
                    {
                        return;
                    }
                }
                
                @Override
                public void onFinish(String file_url)
                {
                    // The row is looked up again because the original may have been collected
                    // since; if it has, nothing is drawn, but the file stays in the cache.
                    View v = getSoftView(position);
                    if (v == null)
                    {
                        return;
                    }
                    Holder holder = (Holder) v.getTag();
                    if (position != holder.position)
                    {
                        return;
                    }
                    // Bounds the decode to 48 dp square; at density 1.5 that is 72 by 72 pixels.
                    int size = (int) (48.0 * screen_density);
                    Bitmap bmp = ImageWorker.getLocalBitmap(file_url, mContext, size, size);
                    if (bmp != null)
                    {
                        holder.image.setImageBitmap(bmp);
                    }
                    
                }
                
                @Override
                public void onProcessing(int loaded, int total)
                {
                    View v = getSoftView(position);
                    if (v == null)
                    {
                        return;
                    }
                    Holder holder = (Holder) v.getTag();
                    if (position != holder.position)
                    {
                        return;
                    }
                }
            });
        }
    }
    
    /**
     * The position goes into the container's tag so the one shared listener can tell which report
     * was tapped; with no listener nothing is attached.
     */
    private void setOnClickListener(Holder holder, int position)
    {
        if (mClickListener != null)
        {
            holder.object_container.setOnClickListener(mClickListener);
            holder.object_container.setTag(position);
        }
    }
    
    /**
     * Per-row state kept in the view's tag; position and holder_name are fixed when the row is
     * created.
     */
    static class Holder
    {
        TextView report_reason;
        TextView type;
        TextView text;
        TextView result;
        ImageView image;
        int position;
        String holder_name = "";
        DownloaderEx funpic_download;
        LinearLayout object_container;
    }
    
}
