/*
 * Opens the local web page of an AIS station in a WebView. resolveAndLoadUrl works on one
 * background thread: it stops with a dialog while cellular data with internet is active, otherwise
 * resolves the station host name over the Wi-Fi network and falls back to a fixed access-point
 * address, then loads the URL on the UI thread. Page and error callbacks react to the waiting
 * pages by showing a Wi-Fi dialog or re-creating the activity, and returningFromWifiSettings makes
 * onResume retry once when the user comes back from system settings. The WebView keeps no cache,
 * and web storage is wiped at every start.
 */
package ibc.mobile.itrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ibc.mobile.itrip.utils.ServerUrl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ITripAISActivity extends AppCompatActivity {

    private static final String TAG = "ITripAISActivity";
    /**
     * Name looked up on the Wi-Fi network; its first IPv4 address becomes the URL host.
     */
    private static final String TARGET_HOST = "itrip-station.local";
    private static final String AP_FALLBACK_IP = "192.168.100.1";
    /**
     * Port used for both the resolved and the fallback address.
     */
    private static final int TARGET_PORT = 8082;

    private WebView webView;
    /**
     * Replaced by the EXTRA_THEME extra when present and sent to the page as the theme query
     * parameter.
     */
    private String selectedTheme = "day";
    /**
     * With a single thread, overlapping calls to resolveAndLoadUrl run one after another rather
     * than at once.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // Flag para saber si el usuario fue a ajustes WiFi.
    // Al volver a onResume, reintenta sin necesidad de otro click.
    private boolean returningFromWifiSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the Determinantes layout, which provides the toolbar and webView ids used below.
        setContentView(R.layout.activity_determinantes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setTitle(R.string.action_trip_ais);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // nunca cache
        // DOM storage is on for the page's scripts, and deleteAllData below empties it at each
        // start.
        webSettings.setDomStorageEnabled(true);

        // Bridge: permite que el HTML llame a recargarActivity() vía AndroidBridge
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void recargarActivity() {
                // JavaScript interface methods are called on a WebView background thread, so
                // recreate is posted to the UI thread.
                runOnUiThread(() -> recreate());
            }
        }, "AndroidBridge");

        // Limpiar cualquier caché previo al iniciar
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        // WebStorage is shared by every WebView in the process, so this clears their storage too.
        WebStorage.getInstance().deleteAllData();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "WebView error en: " + failingUrl + " — " + description);
                // The check order matters: "/espera-ap" also contains "/espera", so it is tested
                // first to get the Wi-Fi dialog instead of a re-creation.
                if (failingUrl != null && failingUrl.contains("/espera-ap")) {
                    runOnUiThread(() -> mostrarDialogoWifi());
                } else if (failingUrl != null && failingUrl.contains("/espera")) {
                    // El servidor no respondió — reintentar desde cero en 5s
                    Log.d(TAG, "Error en /espera — recreando Activity en 5s...");
                    // Re-creating runs onCreate again, which clears the WebView and repeats the
                    // address lookup; the 5000 ms delay spaces out the retries.
                    webView.postDelayed(() -> recreate(), 5000);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Página cargada: " + url);
                // Both waiting pages show the dialog after 3000 ms; a page that matches only
                // "/espera" gets no dialog here.
                if (url != null && url.contains("/espera-ap")) {
                    // La página de espera cargó — disparar el diálogo tras breve pausa
                    webView.postDelayed(() -> runOnUiThread(() -> mostrarDialogoWifi()), 3000);
                } else if (url != null && url.contains("/espera-internet")) {
                    // Igual que espera-ap
                    webView.postDelayed(() -> runOnUiThread(() -> mostrarDialogoWifi()), 3000);
                }
            }
        });

        if (getIntent() != null && getIntent().hasExtra("EXTRA_THEME")) {
            selectedTheme = getIntent().getStringExtra("EXTRA_THEME");
        }

        // Called last so selectedTheme is already set when the background task builds the URL.
        resolveAndLoadUrl();
    }

    /**
     * Choosing settings sets the retry flag for onResume, while "Ahora no" leaves the waiting page
     * as it is.
     */
    private void mostrarDialogoWifi() {
        // A page or error callback can arrive after the user has left this screen
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Cambiar red WiFi")
                .setMessage("El dispositivo AIS cambió de red.\n\nAndá a los ajustes WiFi y conectate a la red correspondiente.")
                .setPositiveButton("Abrir ajustes WiFi", (dialog, which) -> {
                    // Marcar que el usuario va a ajustes — para que onResume reintente sin otro click
                    returningFromWifiSettings = true;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .setNegativeButton("Ahora no", null)
                .setCancelable(true);
        AlertDialog settingsDialog = builder.create();
        // Button colors can only be set once the dialog is shown and its buttons exist.
        settingsDialog.setOnShowListener(dialogInterface -> {
            settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
            settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorOnSecondary));
        });
        settingsDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cuando el usuario vuelve desde ajustes WiFi, reintentar automáticamente
        if (returningFromWifiSettings) {
            // Cleared first so one return from settings triggers exactly one retry.
            returningFromWifiSettings = false;
            Log.d(TAG, "Volviendo de ajustes WiFi — reintentando mDNS...");
            resolveAndLoadUrl();
        }
    }

    /**
     * All network work stays off the UI thread; only the dialog and loadUrl are posted back to it.
     */
    private void resolveAndLoadUrl() {
        executorService.execute(() -> {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Verificar si hay datos móviles activos
            if (hasActiveMobileData(cm)) {
                // Returns without loading, so the WebView keeps its current page until onResume
                // retries after the settings screen.
                runOnUiThread(() -> mostrarDialogoDatosMobiles());
                return;
            }

            // Starts from the fallback, so any failure below, an exception included, still loads
            // the access-point address.
            String finalUrl = buildUrl(AP_FALLBACK_IP);
            try {
                Network wifiNetwork = findWifiNetwork(cm);
                if (wifiNetwork != null) {
                    // Resolving through the Wi-Fi Network object makes the lookup use that network
                    // even when another one is the default.
                    String resolvedIp = resolveIPv4(wifiNetwork, TARGET_HOST);
                    if (resolvedIp != null) {
                        finalUrl = buildUrl(resolvedIp);
                        Log.d(TAG, "mDNS resuelto: " + finalUrl);
                    } else {
                        Log.w(TAG, "mDNS falló, usando IP fija del AP: " + AP_FALLBACK_IP);
                    }
                } else {
                    Log.w(TAG, "No se detectó Wi-Fi.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error en resolución: " + e.getMessage());
            }

            // Copied into a final local so the UI-thread lambda can capture it.
            final String urlToLoad = finalUrl;
            Log.d(TAG, "Cargando URL: " + urlToLoad);
            runOnUiThread(() -> webView.loadUrl(urlToLoad));
        });
    }

    // Detectar si hay red celular activa con internet
    private boolean hasActiveMobileData(ConnectivityManager cm) {
        // Any cellular network that reports internet counts, whether or not it is the default
        // network.
        for (Network net : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps != null
                    && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Touching outside does not close it; choosing settings sets the same retry flag as the Wi-Fi
     * dialog does.
     */
    private void mostrarDialogoDatosMobiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Desactivar datos móviles")
                .setMessage("Para conectarte al dispositivo AIS necesitás desactivar los datos móviles temporalmente.\n\nEsto permite que la app use la red WiFi local.")
                .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                    returningFromWifiSettings = true;
                    startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                })
                .setNegativeButton("Cancelar", null)
                .setCancelable(false);
        AlertDialog settingsDialog = builder.create();
        settingsDialog.setOnShowListener(dialogInterface -> {
            settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
            settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorOnSecondary));
        });
        settingsDialog.show();
    }

    /**
     * Returns the first network with a Wi-Fi transport in getAllNetworks order, or null when there
     * is none.
     */
    private Network findWifiNetwork(ConnectivityManager cm) {
        for (Network net : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return net;
            }
        }
        return null;
    }

    private String resolveIPv4(Network network, String hostname) {
        try {
            // An unknown host throws here and ends in the catch below, which returns null.
            InetAddress[] addresses = network.getAllByName(hostname);
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address) {
                    // The first IPv4 result wins; an answer with only IPv6 addresses gives null.
                    return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "resolveIPv4 falló: " + e.getMessage());
        }
        return null;
    }

    private String buildUrl(String ip) {
        // Both callers pass a non-null address, so the host-name branch is not reached from this
        // class.
        String host = (ip != null) ? ip : TARGET_HOST;
        return ServerUrl.of("http://" + host + ":" + TARGET_PORT) + "/?theme=" + selectedTheme;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a lookup already running finish.
        executorService.shutdown();
    }
}
