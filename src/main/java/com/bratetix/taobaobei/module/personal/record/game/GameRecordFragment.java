/*
 * Shows the user's game bet history as a server web page inside a com.tencent.smtt WebView.
 * afterOnCreate configures the view and then loads the page, passing the current user's token as a
 * query parameter; onDestroy destroys the WebView.
 */
package com.bratetix.taobaobei.module.personal.record.game;

import android.os.Bundle;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class GameRecordFragment extends BaseFragment {

    private WebView webView;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_gamerecord);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Settings such as JavaScript and DOM storage must be in place before loadUrl so the first
        // page uses them.
        initWebview();
        webView.loadUrl(NetConfig.HOST + "iumobile/h5/game_bet.php?token=" + App.getApp().getUserInfo().token);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.webview);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment finishes tearing down so it stops loading
        // and frees its resources.
        webView.destroy();
        super.onDestroy();
    }

    private void initWebview() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString("User-Agent:Android");
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A fixed 100 percent keeps page text at its own size whatever font scale the system uses.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);

        // Returning true after loadUrl makes each link navigation load inside this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//使得打开网页时不调用系统浏览器， 而是在本WebView中显示
                view.loadUrl(url);
                return true;
            }
        });
    }
}
