/*
 * Shows the market page in a WebView built in onCreate, loading the address returned by
 * DataLoader.getFmarketUrl. Each link the page tries to open is diverted to a new WebViewActivity
 * flagged with isMarket, so this view stays on the market page. A progress bar is shown from page
 * start to page finish. EventManager message 3 triggers a reload, and onDestroy unregisters that
 * handler before destroying the WebView.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;

/**
 * 小区市场: 用WebView显示市场页, 页面中点击的链接在新的 WebViewActivity(市场模式) 中打开
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class FragmentMarket extends FragmentBase {

	private WebView mWebView;

	private View mProgressBar;

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is built in onCreate, so the views and settings below are ready before the
		// first load at the end of this method.
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_market, null);
		mProgressBar = mMainLayout.findViewById(R.id.progress_bar);
		mWebView = (WebView) mMainLayout.findViewById(R.id.webview);

		WebSettings webSettings = mWebView.getSettings();
		// JavaScript and DOM storage are turned on for the page's scripts; overview mode fits the
		// page to the view width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 市场页中的链接打开新的市场模式页面
				if (mActivity != null) {
					Intent intent = new Intent(mActivity, WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("isMarket", true);
					startActivity(intent);
				}
				// Returning true in every case stops the WebView from loading the link itself.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressBar.setVisibility(View.GONE);
			}
		});

		// 切换小区后市场地址(commId)变了, 重新加载
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Other message codes are ignored.
				if (msg.what == 3) {
					refreshWeb();
				}
			}
		});

		refreshWeb();
	}

	/**
	 * 重新加载市场页
	 */
	public void refreshWeb() {
		// The null check allows a call when the WebView has not been created.
		if (mWebView != null) {
			mWebView.loadUrl(DataLoader.getInstance().getFmarketUrl());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler is removed before the WebView is destroyed, so a late message 3 cannot
		// reload into a destroyed view.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		if (mWebView != null) {
			mWebView.destroy();
		}
	}
}
