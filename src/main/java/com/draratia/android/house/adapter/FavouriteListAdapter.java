/*
 * Lists favourited houses from DetailDBManager, showing for each the title, price, room and area
 * line and address, plus a thumbnail. Long titles are cut short before display. Thumbnails go
 * through ThumbnailAsyncImageLoader, which is handed this adapter as its ThumbnailContext:
 * getThumbnail reads a stored copy, downloadFromUrl fetches and decodes one, and saveThumbnail
 * stores it, each keyed by the record's origin id. Each ImageView is tagged with that id so a late
 * result is drawn only if the view still shows the same record. notifyDataSetChanged reloads the
 * list from the database before notifying.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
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
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.db.DetailDBManager;

import java.util.List;

public class FavouriteListAdapter extends BaseAdapter implements ThumbnailAsyncImageLoader.ThumbnailContext {
    protected static final String TAG = "FavouriteListAdapter";
    private List<ItemDetail> mRentDetailLists;
    private final Context mContext;
    private static final int TITLE_MAX_LENGTH = 15;
    private ThumbnailAsyncImageLoader asyncImageLoader = new ThumbnailAsyncImageLoader();

    public FavouriteListAdapter(Context context) {
        mContext = context;
        genFavouriteListData();
    }

    /**
     * Copies the favourite records out and closes the database at once; runs from the constructor
     * and on every notifyDataSetChanged.
     */
    private void genFavouriteListData() {
        DetailDBManager ddbm = new DetailDBManager(mContext);
        mRentDetailLists = ddbm.getFavouritedDetailData();
        ddbm.closeDatabase();
    }

    @Override
    public int getCount() {
        return mRentDetailLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mRentDetailLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemDetail fDetail = mRentDetailLists.get(position);
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.favourite_item, null);
        }

        TextView titleTextView = (TextView) v.findViewById(R.id.favourite_item_title);
        String titleStr = fDetail.mTitle;
        // A title of 15 or more characters keeps its first 14 and gets the ellipsis string, so a
        // 20-character title shows 14 characters plus the ellipsis, while a 14-character title
        // stays whole.
        if (titleStr.length() >= TITLE_MAX_LENGTH) {
            titleStr = titleStr.substring(0, TITLE_MAX_LENGTH - 1) + mContext.getString(R.string.ellipsis);
        }
        titleTextView.setText(titleStr);

        // House price.
        TextView priceTextView = (TextView) v.findViewById(R.id.favourite_item_price_textview);
        // Price over 10000 followed by the ten-thousand unit, e.g. 2800000 shows as 280.
        String priceStr =
                "<font color=\"#469405\">" + (fDetail.mPrice / 10000) + "</font><font color=\"#333333\">"
                        + mContext.getResources().getString(R.string.ten_thousand) + "</font>";
        priceTextView.setText(Html.fromHtml(priceStr));
        priceTextView.setVisibility(View.VISIBLE);

        TextView roomNumberView = (TextView) v.findViewById(R.id.favourite_item_room_info);
        String roomNum = fDetail.mRoom;
        String roomNumStr = mContext.getResources().getString(R.string.rent_favourite_room_info_num);
        roomNumStr = String.format(roomNumStr, roomNum);

        int roomArea = fDetail.mArea;
        StringBuffer buffer = new StringBuffer();

        // Same four cases as elsewhere: room and positive area, room only, area only, or the
        // unknown string; an area of 0 or less counts as missing.
        if (roomNumStr.trim().length() > 0) {
            if (roomArea > 0) {
                buffer.append(roomNumStr).append("/").append(roomArea).append("m<sup><small>2</small></sup>");
            }
            else {
                buffer.append(roomNumStr);
            }
        }
        else {
            if (roomArea > 0) {
                buffer.append(roomArea).append("m<sup><small>2</small></sup>");
            }
            else {
                buffer.append(mContext.getResources().getString(R.string.unknown));
            }
        }
        roomNumberView.setText(Html.fromHtml(buffer.toString()));

        TextView addressTV = (TextView) v.findViewById(R.id.favourite_item_address);
        String addStr = fDetail.mAddress;
        String addStrFormat = mContext.getString(R.string.rent_favourite_room_address);
        addStrFormat = String.format(addStrFormat, addStr);
        addressTV.setText(addStrFormat);

        final ImageView image = (ImageView) v.findViewById(R.id.favourite_image);

        // The origin id as a string serves both as the view tag and as the key under which the
        // loader finds and stores this thumbnail.
        final String tag = "" + fDetail.mOriginId;
        image.setTag(tag);
        if (fDetail.mThumbnail != null && fDetail.mThumbnail.length() > 0) {
            image.setVisibility(View.VISIBLE);
            asyncImageLoader.loadThumbnail(this, tag, fDetail.mThumbnail,
                    new ThumbnailAsyncImageLoader.ThumbnailCallback() {
                @Override
                public void loaded(Bitmap bitmap) {
                    // The view may have been recycled for another record while the load ran;
                    // comparing tags drops a bitmap meant for an older record, and a null bitmap
                    // from a matching load shows the default drawable instead.
                    Object objTag = image.getTag();
                    if (objTag != null && objTag instanceof String) {
                        String currentTag = (String) objTag;
                        if (tag.equals(currentTag)) {
                            if (bitmap == null) {
                                image.setImageResource(R.drawable.community_default_list);
                            }
                            else {
                                image.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            });
        }
        else {
            // With no thumbnail URL no load is started and the image takes no space in the row.
            image.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        genFavouriteListData();
        super.notifyDataSetChanged();
    }

    @Override
    public Bitmap getThumbnail(String tag) {
        // Returns the first stored bitmap for the tag, or null when none is stored.
        List<Bitmap> bitmapList = ImageManager.getDetailThumbnailBitmaps(tag);
        return bitmapList.size() > 0 ? bitmapList.get(0) : null;
    }

    @Override
    public Bitmap downloadFromUrl(String url) throws Exception {
        // Any download or decode exception passes on to the loader rather than being handled here.
        byte[] imageData = NetworkUtils.downLoadImage(url);
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }

    @Override
    public void saveThumbnail(String tag, Bitmap bitmap) {
        // Stored with the file name thumb.png, the same name ResultAdapter uses for its
        // thumbnails.
        ImageManager.saveDetailThumbnail(bitmap, tag, "thumb.png");
    }
}
