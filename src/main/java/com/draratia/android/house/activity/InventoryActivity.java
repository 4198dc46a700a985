/*
 * Shows saved listings in two tabs, favourites and called history, each a ListView with its own
 * adapter and a picture shown when the list is empty. onCreate sets the layout and calls init
 * once, which builds the tab host and wires both lists. Tapping a row opens ItemDetailActivity
 * with that row's origin id. Long-pressing a row vibrates and offers to delete that id from the
 * matching store through a short-lived DetailDBManager. onResume and each confirmed delete call
 * refresh, which asks both adapters to redraw, so it relies on init having run first.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.CalledHistoryListAdapter;
import com.draratia.android.house.adapter.FavouriteListAdapter;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.db.DetailDBManager;

public class InventoryActivity extends AbsActivity {

    private ListView mFavouriteListView;
    private ListView mCalledListView;
    private ImageView mFavouriteEmptyView;
    private ImageView mCalledEmptyView;
    /**
     * Holds this same activity; it is used wherever a Context or an Activity is needed.
     */
    private Context mContext;
    private Vibrator vibrator;
    private FavouriteListAdapter mFavouriteAdapter;
    private CalledHistoryListAdapter mCalledAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inventory_activity);

        mContext = this;

        // init looks views up by id, so it must run after setContentView.
        init();

    }

    private void init() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mFavouriteListView = (ListView) findViewById(R.id.house_favourite_view);
        mCalledListView = (ListView) findViewById(R.id.call_history_view);

        // Tab host
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);

        // The second argument puts the manager in single-activity mode. Both tabs below use views
        // already in this layout rather than activities.
        LocalActivityManager localActivityManager = new LocalActivityManager(
                (Activity) mContext, true);

        // The indicator is inflated with no parent, so it takes no layout params from the tab
        // widget. Only its label text is set here.
        RelativeLayout tabIndicatorLeft = (RelativeLayout) LayoutInflater
                .from(mContext).inflate(R.layout.tab_host_widget_left, null);
        TextView tabWidgetLabelLeft = (TextView) tabIndicatorLeft
                .findViewById(R.id.tab_widget_label_left);
        tabWidgetLabelLeft.setText(mContext.getResources().getString(
                R.string.source_collection));

        RelativeLayout tabIndicatorRight = (RelativeLayout) LayoutInflater
                .from(mContext).inflate(R.layout.tab_host_widget_right, null);
        TextView tabWidgetLabelRight = (TextView) tabIndicatorRight
                .findViewById(R.id.tab_widget_label_right);
        tabWidgetLabelRight.setText(mContext.getResources().getString(
                R.string.called_history));

        // TabHost needs setup before addTab; adding a tab without it throws.
        tabHost.setup(localActivityManager);
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator(tabIndicatorLeft).setContent(R.id.favourite_fl));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(tabIndicatorRight).setContent(R.id.called_fl));

        // Both empty-view images are found before genFavouriteList and genCalledList run, because
        // those methods hand the images to setEmptyView.
        mFavouriteEmptyView = (ImageView) findViewById(R.id.empty_view);
        mFavouriteEmptyView.setImageResource(R.drawable.favorite_default);
        mCalledEmptyView = (ImageView) findViewById(R.id.called_empty_view);
        mCalledEmptyView.setImageResource(R.drawable.dial_default);

        genFavouriteList();
        genCalledList();
    }

    private void genFavouriteList() {
        mFavouriteAdapter = new FavouriteListAdapter(this);
        mFavouriteListView.setAdapter(mFavouriteAdapter);
        mFavouriteListView.setEmptyView(mFavouriteEmptyView);
        // The listeners read mFavouriteAdapter when an event fires, so the adapter must be set
        // before any touch can arrive.
        genFavouriteEvent();
    }

    private void genFavouriteEvent() {
        mFavouriteListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        // Positions at or past the adapter's count are ignored. The press is still
                        // consumed, so nothing else happens for it.
                        if (position < mFavouriteAdapter.getCount()) {
                            vibrator.vibrate(100);
                            // The cast assumes every adapter item is an ItemDetail. Its mOriginId
                            // is the key the delete dialog removes.
                            long originId = ((ItemDetail) mFavouriteAdapter
                                    .getItem(position)).mOriginId;
                            showDeleteFavouriteDialog(originId);
                        }
                        // Consumed, so releasing the press does not also open the listing.
                        return true;
                    }
                });

        mFavouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (position < mFavouriteAdapter.getCount()) {
                    long originId = ((ItemDetail) mFavouriteAdapter
                            .getItem(position)).mOriginId;
                    Intent intent = new Intent(InventoryActivity.this,
                            ItemDetailActivity.class);
                    // The receiving screen must read the id under this exact key.
                    intent.putExtra("detail_origin_id", originId);
                    startActivity(intent);
                }
            }
        });
    }

    private void genCalledList() {
        mCalledAdapter = new CalledHistoryListAdapter(this);
        mCalledListView.setAdapter(mCalledAdapter);
        mCalledListView.setEmptyView(mCalledEmptyView);
        genCalledEvent();
    }

    private void genCalledEvent() {
        mCalledListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        // Same guard as the favourites list, so the vibration and dialog only
                        // happen for a real row.
                        if (position < mCalledAdapter.getCount()) {
                            vibrator.vibrate(100);
                            long originId = ((ItemDetail) mCalledAdapter
                                    .getItem(position)).mOriginId;
                            showDeleteCalledDialog(originId);
                        }
                        return true;
                    }
                });

        mCalledListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (position < mCalledAdapter.getCount()) {
                    long originId = ((ItemDetail) mCalledAdapter
                            .getItem(position)).mOriginId;
                    Intent intent = new Intent(InventoryActivity.this,
                            ItemDetailActivity.class);
                    intent.putExtra("detail_origin_id", originId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Every key is reported as unhandled and Activity's own onKeyDown is skipped, so its default
     * key handling, Back included, does not run here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onResume() {
        // Redraws both lists each time the screen returns. This picks up entries changed while
        // another screen was on top.
        refresh();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only signals the adapters. New rows appear only if the adapters read their data again when
     * they are asked to redraw.
     */
    private void refresh() {
        mFavouriteAdapter.notifyDataSetChanged();
        mCalledAdapter.notifyDataSetChanged();
    }

    /**
     * originId is final so the button listener can capture it. The cancel button has no listener
     * and just closes the dialog.
     */
    private void showDeleteFavouriteDialog(final long originId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_favorite);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A new manager is opened for each delete and closed as soon as the row is
                        // removed. refresh then makes the deleted row leave the list.
                        DetailDBManager ddbm = new DetailDBManager(
                                InventoryActivity.this);
                        ddbm.removeFavouriteDetail(originId);
                        ddbm.closeDatabase();
                        refresh();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Mirrors showDeleteFavouriteDialog but removes from the called-history store.
     */
    private void showDeleteCalledDialog(final long originId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_called_item);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DetailDBManager ddbm = new DetailDBManager(
                                InventoryActivity.this);
                        ddbm.removeCalledDetail(originId);
                        ddbm.closeDatabase();
                        refresh();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
