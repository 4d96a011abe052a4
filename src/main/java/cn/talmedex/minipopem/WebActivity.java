/*
 * Shows a web page from the Intent extras "url" and, optionally, "data". The WebView is built in
 * code with no layout, so it is the content view's only child.
 */
package cn.talmedex.minipopem;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页：加载url，给了data时以url为基址显示data
 */
public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()); //链接在本页内打开
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(url);
        }
    }
}
