/*
 * Backs a search results list that interleaves category header rows with house item rows. The
 * caller supplies the items, the virtual positions of the headers and the header names through the
 * three setters. A position that equals a header index is drawn as a disabled header, and any
 * other position is mapped to an item index by subtracting the headers before it. Item thumbnails
 * go through IconAdapter's bindImage keyed by item id, with loadImageLocal and loadImageRemote
 * reading from and refilling the thumb.png store.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.IconAdapter;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.data.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for results list.
 */
public class ResultAdapter extends IconAdapter<Long, Void> {
    /** constant for item views. */
    public static final int ITEM_TYPE_NORMAL      = 0;
    /** constant for category item views. */
    public static final int ITEM_TYPE_CATEGORY    = 1;
    /** total count of item view types. */
    public static final int ITEM_TYPES_COUNT      = 2;

    /**
     * Items only, without header rows; positions passed to getView are virtual and are translated
     * before indexing this list.
     */
    private final ArrayList<Item> mItemList;

    /**
     * Virtual list positions of header rows; entry i pairs with entry i of mCategoryNames, and a
     * negative entry adds no row and never matches a position.
     */
    private ArrayList<Integer>    mCategoryIndice = new ArrayList<Integer>();
    private ArrayList<String>     mCategoryNames  = new ArrayList<String>();

    private LayoutInflater        mInflater;
    private Spanned               mUnitSpanned;

    private final Context         mContext;
    /**
     * Rows reserved before the first item; the constructor sets it to 0, so translation only skips
     * headers.
     */
    private final int             mTopOffset;

    public ResultAdapter(final Context context) {
        super(true, R.drawable.community_default_list, 0);
        mItemList = new ArrayList<Item>();
        mTopOffset = 0;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Built once and set on the unit view only when a row is inflated, since it is the same
        // for every row.
        mUnitSpanned = Html.fromHtml("m<sup><small>2</small></sup>");
    }

    @Override
    public int getCount() {
        // Only headers at a non-negative position add a row, so ten items with headers at 0, 4 and
        // -1 give a count of 12.
        int count = 0;
        for (int i = 0; i < mCategoryIndice.size(); ++i) {
            if (mCategoryIndice.get(i) >= 0) {
                count++;
            }
        }
        return mItemList.size() + count;
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row, which is how header rows
        // become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (checkCategoryIndex(position) < 0);
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView pass getView only a convertView of the same kind, so the ViewTag
        // taken from it holds the fields that branch uses.
        return ITEM_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return (checkCategoryIndex(position) >= 0 ? ITEM_TYPE_CATEGORY : ITEM_TYPE_NORMAL);
    }

    /**
     * Check if position is the category view.
     * 
     * @param position (virtual)
     * @return -1: not a category, other: index in categories.
     */
    private int checkCategoryIndex(int position) {
        int i;
        for (i = 0; i < mCategoryIndice.size(); ++i) {
            if (position == mCategoryIndice.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int i = checkCategoryIndex(position);

        ViewTag vtag;
        // Child views are looked up once on inflation and cached in a ViewTag, so reused rows skip
        // findViewById.
        if (convertView == null) {
            vtag = new ViewTag();
            if (i >= 0) {
                convertView = mInflater.inflate(R.layout.result_row_category, null);
                vtag.category = (TextView)convertView.findViewById(R.id.category);
            } else {
                convertView = mInflater.inflate(R.layout.result_row, null);
                vtag.title = (TextView)convertView.findViewById(R.id.result_list_title);
                vtag.price = (TextView)convertView.findViewById(R.id.result_detail_price);
                vtag.area = (TextView)convertView.findViewById(R.id.result_detail_area);
                vtag.image = (ImageView)convertView.findViewById(R.id.result_pic);
                TextView unit = (TextView)convertView.findViewById(R.id.result_detail_unit);
                unit.setText(mUnitSpanned);
            }
            convertView.setTag(vtag);
        } else {
            vtag = (ViewTag)convertView.getTag();
        }

        if (i >= 0) {
            vtag.category.setText(mCategoryNames.get(i));
        } else {
            // Headers at 0 and 4 map position 5 to item 3.
            int index = getVirtualViewItemIndex(position, mTopOffset, mCategoryIndice);
            if (index>=mItemList.size()) {
                House.MyLog("ResultAdapter", "index overflow");
            }else{
            final Item item = mItemList.get(index);
            vtag.title.setText(item.title);
            StringBuffer sb = new StringBuffer();
            // Total price divided by 10000 goes through the house_total_price format, followed by
            // the ten-thousand unit.
            sb.append(String.format(mContext.getString(R.string.house_total_price), item.price / 10000));
            sb.append(mContext.getString(R.string.ten_thousand));
            vtag.price.setText(sb.toString());
            vtag.area.setText(item.room + item.area);

            String url = item.thumbnail;
                // An empty thumbnail hides the image and clears its tag; otherwise loading is left
                // to bindImage with the item id as key.
                if (url.equals("")) {
                vtag.image.setVisibility(View.GONE);
                vtag.image.setTag(null);
            } else {
                vtag.image.setVisibility(View.VISIBLE);
                bindImage(item.id, item.thumbnail, vtag.image, null);
            }
        }
        }
        return convertView;
    }

    /**
     * Set item array list.
     * 
     * @param itemList
     */
    public void setItemList(final ArrayList<Item> itemList) {
        // Copies into the adapter's own list so later changes to the caller's list have no effect;
        // none of the setters notify the list view.
        mItemList.clear();
        mItemList.addAll(itemList);
    }

    /**
     * Set indices of category views.
     * 
     * @param categoryIndice
     */
    public void setCategoryIndice(final int[] categoryIndice) {
        mCategoryIndice.clear();
        for (int i = 0; i < categoryIndice.length; ++i) {
            mCategoryIndice.add(categoryIndice[i]);
        }
    }

    /**
     * Set names of category views.
     * 
     * @param categoryNames
     */
    public void setCategoryNames(final String[] categoryNames) {
        mCategoryNames.clear();
        mCategoryNames.addAll(Arrays.asList(categoryNames));
    }

    public int getSumCount(){        
        return mItemList.size();
    }
    
    public int getTopOffset() {
        return mTopOffset;
    }

    public int getVirtualViewItemIndex(int index){
        return getVirtualViewItemIndex(index, mTopOffset, mCategoryIndice);
    }
    
    /**
     * Subtracts top_offset plus one for each non-negative header before index: with headers at 0
     * and 4 and offset 0, position 5 becomes 5 - 2 = 3 and position 2 becomes 2 - 1 = 1.
     */
    public static int getVirtualViewItemIndex(int index, int top_offset, List<Integer> categoryIndice){
            int offset = top_offset;
            for (int i = 0; i < categoryIndice.size(); ++i) {
                if (categoryIndice.get(i) >= 0 && index>categoryIndice.get(i)) {
                    offset++;
                }
            }
            return index - offset;        
    }
    
    static class ViewTag {
        TextView  category;
        TextView  title;
        TextView  price;
        TextView  area;
        ImageView image;
    }

    @Override
    protected Bitmap loadImageLocal(final Long key, final String url, Void extra) {
        // Reads the thumb.png stored under the key's string form, the same place loadImageRemote
        // writes to.
        return ImageManager.getDetailThumbnailBitmap(String.valueOf(key), "thumb.png");
    }

    @Override
    protected Bitmap loadImageRemote(final Long key, final String url, Void extra) {
        // Stays null when the download or decode fails, and only a decoded bitmap is saved for
        // later local loads.
        Bitmap bitmap = null;
        String dir = String.valueOf(key);
        try {
            byte[] imageData = NetworkUtils.downLoadImage(url);
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
        }
        if (bitmap != null) {
            ImageManager.saveDetailThumbnail(bitmap, dir, "thumb.png");
        }
        return bitmap;
    }
}
