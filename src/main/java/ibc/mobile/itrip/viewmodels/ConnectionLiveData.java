/*
 * Exposes internet reachability as a LiveData<Boolean> that listens to the system connectivity
 * service only while it has active observers. onActive registers a callback for networks with the
 * internet capability and posts the current state at once. The callback then posts true when a
 * network appears, a fresh check of the active network when one is lost, and the internet flag
 * when capabilities change. onInactive unregisters that same callback object.
 */
package ibc.mobile.itrip.viewmodels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

public class ConnectionLiveData extends LiveData<Boolean> {

    private final ConnectivityManager connectivityManager;
    /**
     * A single instance is built once so that unregisterNetworkCallback receives exactly the
     * object that was registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback;

    public ConnectionLiveData(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                postValue(true); // Internet is available
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing one network does not mean the device is offline, because another network
                // may still be active, so the state is recomputed instead of posting false.
                postValue(hasInternetConnection()); // Recheck for other networks
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                postValue(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }
        };
    }

    @Override
    protected void onActive() {
        // Register the callback when LiveData is active
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
        // Immediately post current state
        postValue(hasInternetConnection());
    }

    @Override
    protected void onInactive() {
        // Unregister the callback when LiveData is no longer observed
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    /**
     * Returns false when there is no active network or its capabilities cannot be read.
     */
    private boolean hasInternetConnection() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

}
