/*
 * Shows one fixed remote web page in a WebView under a toolbar whose back arrow closes the screen,
 * and picks the cache policy from the current connectivity so a page seen before can still open
 * offline.
 */
package ibc.mobile.itrip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DeterminantesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_determinantes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish()); // cierra el activity y retrocede

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(true); // enable built-in zoom
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Offline, LOAD_CACHE_ONLY serves only what earlier visits cached, so a page never loaded
        // online shows an error instead of reaching the network.
        if (isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of opening an
        // external browser.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl("https://www.argentina.gob.ar/puertos-vias-navegables-y-marina-mercante/planilla-de-determinantes");
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network still connecting counts as connected; no active network (null) means offline.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
