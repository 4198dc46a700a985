/*
 * Lists communities with a thumbnail, name, source count and address, and can add one trailing
 * "load more" row. refresh replaces the rows and setIsEnd decides whether that extra row exists.
 * getView shows either the community content or the load-more view inside the same row layout.
 * Thumbnails come through ThumbnailAsyncImageLoader, for which this adapter is the context that
 * reads the cache, downloads images and saves them, keyed by community group id.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.ThumbnailAsyncImageLoader;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.data.Community;

import java.util.ArrayList;

public class SearchInListAdapter extends BaseAdapter implements ThumbnailAsyncImageLoader.ThumbnailContext {

    private ThumbnailAsyncImageLoader asyncImageLoader = new ThumbnailAsyncImageLoader();

    /**
     * Starts true, so no load-more row appears until setIsEnd(false).
     */
    private boolean mIsEnd = true;
    /**
     * Number of community rows, set by refresh; the position just past them is the load-more row.
     */
    private int mCount = 0;
    private final Context mContext;
    private final ArrayList<Community> mCommList = new ArrayList<Community>();

    public SearchInListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // e.g. 20 communities with more to load give 21 rows, the last one being load more.
        return mIsEnd ? mCount : mCount + 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
            // The holder keeps both the content and the load-more views because a recycled row may
            // have shown either.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_in_list_row, null);
                holder = new ViewHolder();
                holder.content = convertView.findViewById(R.id.list_layout);
                holder.more = convertView.findViewById(R.id.result_load_more_text);
                
                holder.image = (ImageView) convertView.findViewById(R.id.search_list_image);
                holder.title = (TextView) convertView.findViewById(R.id.cell_title);
                holder.sourceCount = (TextView) convertView.findViewById(R.id.cell_sourcecount);
                holder.address = (TextView) convertView.findViewById(R.id.cell_address);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            if(mCount > position) {
            	holder.content.setVisibility(View.VISIBLE);
            	holder.more.setVisibility(View.GONE);
            	
            	final Community comm = mCommList.get(position);
                final long groupId = comm.groupId;
            	final ImageView image = holder.image;
            	final String tag = "" + groupId;
            	// The tag marks which community this image view now shows; the callback compares
            	// it, so a recycled view ignores a thumbnail that arrives for a row it no longer
            	// shows.
            	image.setTag(tag);
            	
            	if (comm.thumbnail != null && comm.thumbnail.length() > 0) {
                    asyncImageLoader.loadThumbnail(this, tag, comm.thumbnail, new ThumbnailAsyncImageLoader.ThumbnailCallback() {
                        public void loaded(Bitmap bitmap) {
                           
                            Object objTag = image.getTag();
                            if(objTag != null && objTag instanceof String) {
                                String currentTag = (String)objTag;
                                if(tag.equals(currentTag)) {
                                    // A failed load falls back to the default image.
                                    if(bitmap == null) {
                                        image.setImageResource(R.drawable.community_default_list);
                                    } else {
                                        image.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Communities without a thumbnail URL get the default image at once, which
                    // also replaces a recycled view's old picture.
                    image.setImageResource(R.drawable.community_default_list);
                }
                
                if(comm.name != null && comm.name.length() > 0) {
                	holder.title.setText(comm.name);
                } else {
                	holder.title.setText("");
                }
                
                // Fills the source count into the localized format string.
                final String sourcecontent = String.format(mContext.getString(R.string.cell_cource_disc), comm.sourceCount);
                holder.sourceCount.setText(sourcecontent);
                
                holder.address.setText(comm.address);
            } else {
            	holder.content.setVisibility(View.GONE);
            	holder.more.setVisibility(View.VISIBLE);
            }
        return convertView;
    }

    /**
     * Copies the list and its size but does not notify; the list view updates only after
     * notifyDataSetChanged.
     */
    public void refresh(ArrayList<Community> list, int distance) {
        mCount = list.size();
        mCommList.clear();
        mCommList.addAll(list);
    }
    
    public void setIsEnd(boolean isEnd) {
        mIsEnd = isEnd;
    }

    @Override
    public Bitmap getThumbnail(String key) {
        // Thumbnails are cached under the group-id tag plus ".png".
        return ImageManager.getGroupBitmap(key + ".png");
    }

    @Override
    public Bitmap downloadFromUrl(String url) throws Exception {
        // Downloads the bytes and decodes them; a download exception passes up to the loader.
        byte[] imageData = NetworkUtils.downLoadImage(url);
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }

    @Override
    public void saveThumbnail(String key, Bitmap bitmap) {
        ImageManager.saveGroupBitmap(bitmap, key + ".png");
    }

    class ViewHolder {
        View content;
        View more;
        ImageView image;
        TextView title;
        TextView sourceCount;
        TextView address;
    }
}
