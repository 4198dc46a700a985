package com.draratia.android.house.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.R;

/**
 * Dials a number that a listing shows only as a picture: the user keys in the digits seen in the
 * picture and calls. Started for result with the picture's bytes (contact_path) and the listing's
 * id; after a call the result is 1 with is_called true.
 */
public class DialActivity extends AbsActivity {

	/** The keypad: digits, the extension dash and, last, delete. */
	private static final String KEYS = "123456789-0";

	private TextView mNumberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dial_view);
		byte[] picture = getIntent().getByteArrayExtra("contact_path");
		((ImageView) findViewById(R.id.phone_number_pic)).setImageBitmap(
				BitmapFactory.decodeByteArray(picture, 0, picture.length));
		mNumberView = (TextView) findViewById(R.id.inputnumberfieldtext);
		((GridView) findViewById(R.id.dial_gv)).setAdapter(new KeyAdapter());
		findViewById(R.id.finish_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dial();
			}
		});
	}

	void press(int key) {
		CharSequence number = mNumberView.getText();
		if (key < KEYS.length()) {
			mNumberView.setText(number.toString() + KEYS.charAt(key));
		} else if (number.length() > 0) {
			mNumberView.setText(number.subSequence(0, number.length() - 1));
		}
	}

	/**
	 * A number is 7 to 12 digits, optionally followed by "-" and an extension, dialled after a
	 * pause and closed with "#".
	 */
	private void dial() {
		String number = mNumberView.getText().toString();
		if (!number.matches("[0-9]{7,12}(-[0-9]{1,6})?")) {
			UIUtils.displayToast(this, R.string.dial_error_number);
			return;
		}
		String toCall = number.contains("-") ? number.replace("-", ",") + "#" : number;
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(toCall))));
		setResult(1, new Intent().putExtra("is_called", true));
		finish();
	}

	private class KeyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return KEYS.length() + 1;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View cell = getLayoutInflater().inflate(R.layout.number_button, parent, false);
			TextView button = (TextView) cell.findViewById(R.id.dial_number_button);
			View delete = cell.findViewById(R.id.dial_number_imagebutton);
			boolean isDelete = position == KEYS.length();
			button.setVisibility(isDelete ? View.GONE : View.VISIBLE);
			delete.setVisibility(isDelete ? View.VISIBLE : View.GONE);
			if (!isDelete) {
				button.setText(String.valueOf(KEYS.charAt(position)));
			}
			(isDelete ? delete : button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					press(position);
				}
			});
			return cell;
		}
	}
}
