package com.bratetix.taobaobei.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import lib.util.IntentUtil;

/**
 * Shows one web page (help, feedback, terms, notices, banners, H5 pay) under a title bar.
 * Extras: "url", "title" (else the page's own title), and "sharepic" with "shareurl", which
 * together show the share button. The pages call back into the app by navigating to
 * "jscallnative_..." links, caught in checkUrlNative.
 */
public class WebActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_share;
    private TextView tv_title;
    private WebView webView;
    private String title;
    private String url;
    private String sharepic;
    private String shareurl;
    /**
     * Set once a pay app was opened from the page; the screen closes when the user comes back.
     */
    private boolean isH5Pay = false;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WebActivity.class);
        } else {
            intent.setClass(context, WebActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = NetConfig.HOST;
        }
        sharepic = intent.getStringExtra("sharepic");
        shareurl = intent.getStringExtra("shareurl");
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_commonweb);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        tv_title = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        if (TextUtils.isEmpty(sharepic) || TextUtils.isEmpty(shareurl)) {
            iv_share.setVisibility(View.INVISIBLE);
        } else {
            iv_share.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initWebview();
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                share();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isH5Pay) {
            finish();
        }
    }

    /**
     * Back steps through the page history before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.loadData("", "text/html", "UTF-8");
            webView.destroy();
        }
        super.onDestroy();
    }

    private void share() {
        Intent intent = new Intent();
        intent.putExtra("mode", ShareActivity.MODE_WEB_SHARE);
        intent.putExtra("sharetitle", title);
        intent.putExtra("sharedes", title);
        intent.putExtra("sharepic", sharepic);
        intent.putExtra("shareurl", shareurl);
        ShareActivity.startFrom(this, intent);
    }

    /**
     * The page's links into the app: "zww/" (the web home) closes the screen, "jscallnative_pay"
     * opens recharge, "jscallnative_openurl_&lt;url&gt;" opens url in a new web screen, and
     * alipays:// or weixin:// hand the H5 payment to the pay app. True when handled here.
     */
    private boolean checkUrlNative(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.endsWith("zww/")) {
            finish();
        } else if (url.contains("jscallnative_openurl_")) {
            Intent intent = new Intent();
            intent.putExtra("url", url.split("jscallnative_openurl_", 2)[1]);
            startFrom(this, intent);
        } else if (url.contains("jscallnative_pay")) {
            MyBalance2Activity.startFrom(this, null);
        } else if (url.startsWith("alipays://") || url.startsWith("weixin://")) {
            try {
                startActivity(IntentUtil.getExplorerIntent(url));
                isH5Pay = true;
            } catch (Exception e) {
                showToastShort("未安装支付应用");
            }
        } else {
            return false;
        }
        return true;
    }

    private void initWebview() {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setTextZoom(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (checkUrlNative(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // A title given by the caller is kept.
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                    tv_title.setText(pageTitle);
                }
            }
        });
    }
}
