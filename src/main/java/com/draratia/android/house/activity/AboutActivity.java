/*
 * Shows the about screen with the app's version name and offers two actions: opening the in-app
 * web page, and sharing a fixed text with any app that handles a plain-text send.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.R;

/**
 * 关于
 * 
 */
public class AboutActivity extends AbsActivity implements OnClickListener {

    private Button visitButton;
    private Button shareButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        initUI();
    }
    
    private void initUI() {
        visitButton = (Button) findViewById(R.id.visit_website_button);
        visitButton.setOnClickListener(this);
        shareButton= (Button) findViewById(R.id.share_to_friends_button);
        shareButton.setOnClickListener(this);
        
        TextView versionText = (TextView) findViewById(R.id.about_version_text);
        // The version name from House fills the format placeholder in the about-version string
        // resource.
        CharSequence versionString = String.format(getString(R.string.info_about_version_info),
                House.getVersionName(this));
        versionText.setText(versionString);
        ImageView backIV = (ImageView) findViewById(R.id.back_imageview);
        backIV.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the clicked view is compared with each field; any
        // other view does nothing.
        if (visitButton.equals(v)) {
            MobClickCombiner.onEvent(this, "visitwebsite");
            Intent webViewIntent = new Intent(this, WebViewActivity.class);
            startActivity(webViewIntent);
        }else if(shareButton.equals(v)){
            // The same share text goes into both a "body" extra and EXTRA_TEXT, and the intent is
            // started directly without a chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);  
            shareIntent.putExtra("body",getString(R.string.rent_setting_share_app));  
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.rent_setting_share_app));  
            shareIntent.setType("text/plain");
            startActivity(shareIntent); 
        }
    }

}
