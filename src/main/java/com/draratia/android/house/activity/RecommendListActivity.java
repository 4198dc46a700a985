/*
 * Shows a list of recommended apps fetched through the exchange service, with a back button that
 * closes the screen. init sends the request asynchronously. The list container is filled only when
 * the callback reports a nonzero state.
 */
package com.draratia.android.house.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.exchange.Controller.ExchangeDataRequestListener;
import com.exchange.Controller.ExchangeDataService;
import com.exchange.Public.ExchangeConstants;
import com.exchange.View.EmbededContainer;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.R;

public class RecommendListActivity extends AbsActivity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_app_list);
		init();
		
	}
	
	private void init(){
		ExchangeDataService.requestDataAsyn(this, new ExchangeDataRequestListener() {

			@Override
			public void dataReceived(int requestState) {
				// A state of 0 is logged as failure and leaves the list empty; any other value
				// builds an EmbededContainer into the layout with
				// ExchangeConstants.CONTAINER_LIST_COUNT entries.
				if(requestState == 0) {
					Log.e("exchange", "failed to get request data");
				} else {
					Log.e("exchange", "sucess to get request data");
					RelativeLayout fatherLayout = (RelativeLayout) findViewById(R.id.recommend_list_layout);
					ListView listView = (ListView) findViewById(R.id.recommend_list_list);
					new EmbededContainer(RecommendListActivity.this, fatherLayout, listView, ExchangeConstants.CONTAINER_LIST_COUNT);
				}
			}
		
		});
		/*返回按钮监听*/
		ImageView backIV = (ImageView)findViewById(R.id.back_imageview);
		backIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
