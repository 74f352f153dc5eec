/*
 * Shows the user manual from the app's HTML assets in a WebView with JavaScript enabled. It picks
 * the Chinese page when the default locale's language is zh and the English page otherwise, and
 * the back area closes the activity. On a configuration change it reloads the page for the current
 * locale and sets the title again, so a language switch made while the screen is open updates
 * both.
 */
package com.calraro.alger;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class HelpActivity extends Activity {

	WebView wView;
	RelativeLayout back;
	TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		title = (TextView)findViewById(R.id.title);
		
		back = (RelativeLayout)findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		wView = (WebView)findViewById(R.id.wv1);
		wView.getSettings().setJavaScriptEnabled(true);
		String url = "file:///android_asset/html/index_en.html";
		Locale locale = Locale.getDefault(); 
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			url = "file:///android_asset/html/index_cn.html";
		}
		wView.loadUrl(url);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String url = "file:///android_asset/html/index_en.html";
		Locale locale = Locale.getDefault(); 
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			url = "file:///android_asset/html/index_cn.html";
		}
		wView.loadUrl(url);
		title.setText(R.string.user_manual);
	}

}
