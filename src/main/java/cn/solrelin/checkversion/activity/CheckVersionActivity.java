/*
 * Shows the redeem layout, opens NextActivity when its btn_duijiang button is tapped, and starts a
 * CheckVersion check as soon as the activity is created.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.solrelin.checkversion.CheckVersion;
import cn.talmedex.minipopem.R;

public class CheckVersionActivity extends Activity {
	private View.OnClickListener mClick= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(CheckVersionActivity.this, NextActivity.class));
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.duijiang_layout);

	    findViewById(R.id.btn_duijiang).setOnClickListener(mClick);

	    Log.v("qq","check---");
	    // The check runs on every creation, including recreation after a configuration change,
	    // because nothing here guards it.
	    CheckVersion cv = new CheckVersion(this);
	    cv.Check();
	}
}
