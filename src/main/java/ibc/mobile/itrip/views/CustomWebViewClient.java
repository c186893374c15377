/*
 * Injects a stylesheet into each page this client finishes loading: the CSS given to the
 * constructor is placed verbatim between single quotes in a javascript: URL that appends a style
 * element to the page head.
 */
package ibc.mobile.itrip.views;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

    private String customCss;

    public CustomWebViewClient(String css){
        customCss = css;
    }

    //inject javascript code that appends the custom style to the page
    @Override
    public void onPageFinished(WebView view, String url) {
        String script = "javascript: var style = document.createElement('style'); style.innerHTML = '" + customCss + "'; document.getElementsByTagName('head')[0].appendChild(style);";
        view.loadUrl(script);
    }
}
