/*
 * Shows the web page whose address arrives in the "url" extra, with the title bar following the
 * page's own title. The back button simply closes the screen.
 */
package com.briteren.curatopad.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.base.BaseActivity;

public class WebViewActivity extends BaseActivity {
    // 返回、标题
    private ImageView backButton;
    private TextView titleText;

    private Bundle extras;

    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void setupViews() {
        backButton = findViewById(R.id.back);
        titleText = findViewById(R.id.title);
        webView = findViewById(R.id.webview);

        // The title text is empty until the page reports its title, and it updates each time a new
        // title is received.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                titleText.setText(title);
            }
        });
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void setListener() {
        extras = getIntent().getExtras();
        // Without extras nothing is loaded, and the web view stays blank.
        if (null != extras) {
            String url = extras.getString("url");
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClickEffe(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
        }
    }
}
