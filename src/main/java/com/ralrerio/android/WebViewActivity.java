/*
 * Shows one web page or HTML snippet in a WebView, configured entirely by intent extras such as
 * url, title, textHtml, contentId and the flags isMarket, isPay, isPlatform and isBulletinDetail.
 * onCreate sets up the title bar and, for bulletins, asks DataLoader for content. It then calls
 * initWebView, which configures settings, installs the chrome and view clients, wires the bottom
 * back/forward/reload bar and loads the URL or HTML. A bulletin's result arrives in taskFinished,
 * which loads either its HTML or its openUrl. The isLoading flag is shared by the reload button,
 * the back and forward actions and onPageFinished so the reload button shows the right icon.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.ColorProgressBar;
import com.util.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Market and pay pages share the same behaviour: no progress bar and no bottom bar, with an error
 * view shown on load failure; market pages also open each clicked link in a new instance of this
 * activity.
 */
@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale", "InflateParams"})
@TargetApi(12)
public class WebViewActivity extends BaseActivity {
    private ColorProgressBar mColorProgressBar;
    private WebView mWebView;
    private String url = null;
    // True while a load is assumed to be running, which makes a tap on the reload button stop the
    // load instead of starting one.
    private boolean isLoading = true;
    // Starts true and is not changed in this class, so the bottom-bar branches are decided only by
    // isMarket and isPay.
    private boolean isBottomBar = true;
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LLSHApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_webview);
        
        findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
        findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
        // Market pages keep the layout's default title here; onPageFinished may replace it with
        // the page's own title when no title extra is given.
        if (!getIntent().getBooleanExtra("isMarket", false)) {
            ((TextView)findViewById(R.id.navbar_top_titleview)).setText(
                    getIntent().getStringExtra("title"));
        }
        
        if (getIntent().getBooleanExtra("isBulletinDetail", false)) {
            ((TextView)findViewById(R.id.navbar_top_titleview)).setText(
                    getIntent().getStringExtra("title"));
            // Runs before initWebView, so mWebView is only assigned once initWebView has run.
            loadBulletinData();
        }
        
        mMainLayout.setBackgroundColor(Color.WHITE);
        // Hidden by default; initWebView shows it again only for pages that are neither market nor
        // pay pages, and hides it again for inline HTML.
        findViewById(R.id.webview_bottom).setVisibility(View.GONE);
        
        this.initWebView();
    }
    
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void initWebView() {
        url = getIntent().getStringExtra("url");
        
        if (getIntent().getBooleanExtra("isPlatform", false)) {
            // The platform flag replaces any url extra with the mall URL from DataLoader.
            url = DataLoader.getInstance().getPmallUrl();            
        }
        
        mColorProgressBar = (ColorProgressBar)findViewById(R.id.progress_bar_appsinfo);
        mWebView = (WebView)findViewById(R.id.webview_appsinfo);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(true);//如果不设置WebView则不会支持缩放
        webSettings.setBuiltInZoomControls(false);//同样的不设置这个调用setDisplayZoomControls将不起任何效果
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        webSettings.setLoadWithOverviewMode(true);
        
        try {
            if (Utils.getAndroidSDKVersion() >= 11) {
                // Software layering is only requested on API 11 or later, where setLayerType
                // exists; any failure is printed and the page still loads.
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (getIntent().getBooleanExtra("isMarket", false) ||
                getIntent().getBooleanExtra("isPay", false)) {
            mColorProgressBar.setVisibility(View.GONE);
        } else {
            mColorProgressBar.setVisibility(View.VISIBLE);
            // Starts at 1 so the bar is visible before the first progress callback arrives.
            mColorProgressBar.setProgress(1);
        }
        
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (getIntent().getBooleanExtra("isMarket", false) ||
                        getIntent().getBooleanExtra("isPay", false)) {
                    mColorProgressBar.setVisibility(View.GONE);
                } else {
                    if (!getIntent().getBooleanExtra("isMarket", false)) {
                        mColorProgressBar.setProgress(newProgress);
                    }                    
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                    final GeolocationPermissions.Callback callback) {
                // The prompt below answers the callback itself when a button is pressed; the
                // dialog cannot be cancelled, so the page always gets an answer.
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this);
                b.setTitle("Location");
                b.setMessage("Allow " + origin + " to access your location?");
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);//注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                });
                b.setCancelable(false);
                b.create();
                b.show();
            }
            
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { 
                    AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this); 
                    b.setTitle("Alert"); 
                    b.setMessage(message); 
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) { 
                            result.confirm(); 
                        } 
                    }); 
                    b.setCancelable(false); 
                    b.create();
                    b.show();
                return true; 
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){  
            @Override  
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Only market and pay pages show the error view; other pages keep it hidden and
                // show whatever the WebView renders.
                if (getIntent().getBooleanExtra("isMarket", false) ||
                        getIntent().getBooleanExtra("isPay", false)) {
                    findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.webview_error).setVisibility(View.GONE);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.contains("appinvoke://popvc")) {
                    EventManager.getInstance().sendMessage(18, new Object());
                    finish();
                } else {
                    if (getIntent().getBooleanExtra("isMarket", false)) {
                        Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("isMarket", true);
                        startActivity(intent);
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }                                
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // With no title extra, the navbar shows the loaded page's document title.
                if (getIntent().getStringExtra("title") == null) {
                    ((TextView)findViewById(R.id.navbar_top_titleview)).setText(view.getTitle());
                }                
                
                if (isBottomBar && !getIntent().getBooleanExtra("isMarket", false) &&
                        !getIntent().getBooleanExtra("isPay", false)) {
                    // Enabled state and icon of the back and forward buttons follow the WebView
                    // history after every finished page; for example, on the first page both are
                    // disabled and show their "no" icons.
                    if (mWebView.canGoBack()) {
                        findViewById(R.id.webview_pre).setEnabled(true);
                        findViewById(R.id.webview_pre).setBackgroundResource(R.drawable.the_last);
                    } else {
                        findViewById(R.id.webview_pre).setEnabled(false);
                        findViewById(R.id.webview_pre).setBackgroundResource(R.drawable.the_last_no);
                    }
                    
                    if (mWebView.canGoForward()) {
                        findViewById(R.id.webview_next).setEnabled(true);
                        findViewById(R.id.webview_next).setBackgroundResource(R.drawable.the_next);
                    } else {
                        findViewById(R.id.webview_next).setEnabled(false);
                        findViewById(R.id.webview_next).setBackgroundResource(R.drawable.the_next_no);
                    }
                    
                    // Clearing the flag here means the next reload tap starts a reload instead of
                    // stopping one.
                    isLoading = false;//刷新
                    findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_refurbish);
                }
                
                super.onPageFinished(view, url);
            }
        });
                
        if (isBottomBar && !getIntent().getBooleanExtra("isMarket", false) &&
                !getIntent().getBooleanExtra("isPay", false)) {
            findViewById(R.id.webview_bottom).setVisibility(View.VISIBLE);
            
            findViewById(R.id.webview_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between stop and reload. After a page finishes, isLoading is false,
                    // so a tap reloads and shows the stop icon; a second tap during that load
                    // stops it and restores the refresh icon.
                    if (isLoading) {
                        isLoading = false;
                        findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_refurbish);
                        mWebView.stopLoading();
                    } else {
                        isLoading = true;
                        findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_stop);
                        mWebView.reload();
                    }
                }
            });
            
            findViewById(R.id.webview_pre).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation only happens when history allows it, and it marks a load as
                    // running so the reload button switches to its stop icon until onPageFinished.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        isLoading = true;
                        findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_stop);
                    }
                }
            });
            
            findViewById(R.id.webview_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                        isLoading = true;
                        findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_stop);
                    }
                }
            });
        } else {
            findViewById(R.id.webview_bottom).setVisibility(View.GONE);
        }
        
        findViewById(R.id.webview_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only market pages retry on tap; the view is hidden first so the next error can
                // show it again.
                if (getIntent().getBooleanExtra("isMarket", false)) {
                    findViewById(R.id.webview_error).setVisibility(View.GONE);
                    mWebView.reload();
                }
            }
        });
        
        // Inline HTML is used only when no usable URL was given.
        String html = getIntent().getStringExtra("textHtml");
    
        // An empty url counts as missing. When both url and textHtml are absent nothing is loaded
        // here, which is the bulletin case where taskFinished loads the content later.
        if (url != null && !url.equalsIgnoreCase("")) {
            if (getIntent().getBooleanExtra("isPlatform", false)) {
                mWebView.loadUrl(DataLoader.getInstance().getPmallUrl());
            } else {
                mWebView.loadUrl(url);
            }
        } else if (html != null) {
            // With a null base URL, relative links inside the HTML have no page address to resolve
            // against.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
            // Inline HTML has no history to navigate, so the bottom bar is hidden.
            findViewById(R.id.webview_bottom).setVisibility(View.GONE);
        }
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                        isLoading = true;
                        findViewById(R.id.webview_reload).setBackgroundResource(R.drawable.btn_stop);
                    } else {
                        finish();
                    }
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    
    // Looks up a public no-argument WebView method by name and calls it on mWebView. Any
    // exception, including the method not existing, is swallowed, so on builds without it the call
    // does nothing.
    private void callHiddenWebViewMethod(String name) {
        if (mWebView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    protected void onPause() { //停止网页播放声音
        super.onPause();
        if (mWebView != null) {
            // Below API 11 the WebView onPause method is reached through reflection, and
            // pauseTimers is used as well; pauseTimers affects the timers of every WebView in the
            // process. When the activity is finishing, the page is replaced by about:blank and the
            // content view by an empty FrameLayout.
            if (Utils.getAndroidSDKVersion() < 11) {
                mWebView.pauseTimers();
                if (isFinishing()) {
                    mWebView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                callHiddenWebViewMethod("onPause");
            } else {
                mWebView.onPause();    
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Mirrors onPause: below API 11 timers are resumed and onResume is reached through
            // reflection, otherwise the public onResume is called.
            if (Utils.getAndroidSDKVersion() < 11) {
                mWebView.resumeTimers();
                callHiddenWebViewMethod("onResume");
            } else {
                mWebView.onResume();
            }
        }
    }
    
    // Requests the bulletin content for the contentId extra; the result is delivered to
    // taskFinished with type TaskOrMethod_ContentGet. It is also the retry action of the failure
    // dialog.
    private void loadBulletinData() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("contentId", getIntent().getStringExtra("contentId"));
        DataLoader.getInstance().startTaskForResult(
                TaskType.TaskOrMethod_ContentGet, paramsMap, WebViewActivity.this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The WebView is hidden and detached from mMainLayout before destroy, so destroy runs
            // on a view that is no longer in the layout.
            mWebView.setVisibility(View.GONE);
            if (mMainLayout != null) {
                mMainLayout.removeView(mWebView);   
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        // Closes any content request still running, so its result does not arrive after this
        // activity is gone.
        DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_ContentGet);
        ((LLSHApplication) getApplication()).removeActivity(this);
    }
    
    @Override
    public void taskFinished(TaskType type, Object result, boolean isHistory) {
        super.taskFinished(type, result, isHistory);
        removeDialogCustom();
        // A null result is ignored. An Error result for the content request shows a retry dialog
        // whose second button does nothing; an Error for any other task type is shown as a short
        // toast.
        if (result != null) {
            if (result instanceof Error) {
                if (type == TaskType.TaskOrMethod_ContentGet) {
                    findViewById(R.id.webview_bottom).setVisibility(View.GONE);
                    showTipsDialog(null, getString(R.string.load_fail),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    loadBulletinData();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            });
                } else {
                    Toast.makeText(this, ((Error) result).getMessage(),Toast.LENGTH_SHORT).show();
                }
            } else {
                // Any non-Error result is cast to JSONObject, so other result types would fail
                // here.
                JSONObject obj = (JSONObject) result;
                switch (type) {
                    case TaskOrMethod_ContentGet:
                        if (obj != null && obj.has("item")) {
                            JSONObject htmlObj = obj.optJSONObject("item");
                            // An item with htmlContent is rendered inline, and htmlContent wins
                            // when both keys are present. Otherwise openUrl is stored in url and
                            // loaded. The bottom bar is hidden whenever an item is present, even
                            // if it has neither key.
                            if (htmlObj != null && htmlObj.has("htmlContent")) {
                                mWebView.loadDataWithBaseURL(
                                        null, htmlObj.optString("htmlContent"), "text/html", "UTF-8", null);
                            } else if (htmlObj != null && htmlObj.has("openUrl")) {
                                url = htmlObj.optString("openUrl");
                                mWebView.loadUrl(url);
                            }
                            findViewById(R.id.webview_bottom).setVisibility(View.GONE);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }


}
