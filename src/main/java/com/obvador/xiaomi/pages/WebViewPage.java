/*
 * Shows a web page inside a WebView under a title bar, taking "title", "url" and "isShare" from
 * the page extras. onBuild reads the extras, wires the back and share buttons, enables JavaScript,
 * file access and zoom, loads the URL, and binds StatService to the WebView. onFocus and onPause
 * report the page's resume and pause to StatService around the base calls. WebviewClient keeps
 * every followed link inside the same view.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class WebViewPage extends PageSingle {
	private WebView webView;
	String title = "";
	String url = "";
	boolean isShare = false;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.webview_page);

		// getExtras must return a bundle; missing keys leave title and url null and isShare false.
		Bundle bundle = getExtras();
		title = bundle.getString("title");
		url = bundle.getString("url");
		isShare = bundle.getBoolean("isShare");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText(title);

		TextView appShare = (TextView) findViewById(R.id.appShare);
		appShare.setVisibility(isShare ? View.VISIBLE : View.GONE);
		// The share button appears only when isShare is true and only shows a toast.
		appShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doToast("分享");
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(true);
		webSet.setBuiltInZoomControls(true);
		// The page load starts before the custom clients are attached.
		webView.loadUrl(url);
		webView.setWebViewClient(new WebviewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// 使用百度统计
		StatService.bindJSInterface(getApplicationContext(), webView);
	}

	/**
	 * Paired with StatService.onPause in onPause so the statistics service sees each visible
	 * period.
	 */
	@Override
	public void onFocus() {
		// 使用百度统计
		StatService.onResume(this);
		super.onFocus();
	}

	@Override
	public void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	private class WebviewClient extends
			WebViewClient {
		/**
		 * Loads every requested link into this same WebView and returns true, so navigation never
		 * leaves the page for an outside browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
