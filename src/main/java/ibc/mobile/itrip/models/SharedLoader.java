package ibc.mobile.itrip.models;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.itrip.services.LocationService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Lists shared vessels from the bound LocationService. It reloads whenever BROADCAST_SHARED_SIGNAL
 * is received while registered.
 */
public class SharedLoader extends AsyncTaskLoader<ArrayList<SharedVesselModel>> {
	private ArrayList<SharedVesselModel> mData;
	private SharedBroadcastReceiver mObserver;
	private IntentFilter signalFilter;

	private LocationService mService;
	private boolean mBound = false;

	public static final String BROADCAST_SHARED_SIGNAL = "sharedDataChangeSignal";

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to LocationService, cast the IBinder and get the LocationService instance
			LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
			// Binding completes asynchronously, so loads that ran before this point returned an
			// empty list. The broadcast below forces a reload now that mService is set.
			mService = binder.getService();
			mBound = true;

			// Trigger loading
			Intent signalIntent = new Intent();
			signalIntent.setAction(BROADCAST_SHARED_SIGNAL);
			getContext().sendBroadcast(signalIntent);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	public SharedLoader(Context ctx) {
		super(ctx);
		signalFilter = new IntentFilter();
		signalFilter.addAction(this.BROADCAST_SHARED_SIGNAL);

		// BIND TO LISTENERS
		Intent intent = new Intent(ctx, LocationService.class);
		// The binding is only released in onAbandon.
		getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public ArrayList<SharedVesselModel> loadInBackground() {
		// Returns an empty list while unbound or when the map is null. Values are copied into a
		// new list, so later changes to the map's entries do not alter the delivered list.
		ArrayList<SharedVesselModel> data = new ArrayList<>();
		if(mBound) {
			Map<String, SharedVesselModel> sharedList = mService.getSharedMap();
			if(sharedList != null) {
				Iterator it = sharedList.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, SharedVesselModel> pairs = (Map.Entry) it.next();
					data.add(pairs.getValue());
				}
			}
		}

		return data;
	}
	
	/* Runs on the UI Thread */
	@Override
	public void deliverResult(ArrayList<SharedVesselModel> data) {
		if(isReset()) {
			/* Loader was reset mid-load
			   Release resources */
			onReleaseResources(data);
			return;
		}
		
		/* Cache data */
		ArrayList<SharedVesselModel> oldData = mData;
		mData = data;
		
		/* Loader is in a started state
		   Deliver results */
		if (isStarted()) {
			// When stopped, the data is cached but not delivered. onStartLoading delivers it
			// later.
			super.deliverResult(data);
		}
		
		/* Release resources */
		if (oldData != null) {
			onReleaseResources(oldData);
		}
	}
	
	@Override
	public void onStartLoading() {
		if(mData != null) {
			// Redelivers the cached list at once, before any reload finishes.
			deliverResult(mData);
		}
		
		/* Create & register receiver (observer) */
		if (mObserver == null) {
			mObserver = new SharedBroadcastReceiver();
			getContext().registerReceiver(mObserver,signalFilter);
		}
		
		// Reloads if a signal arrived while stopped, or if nothing has been loaded yet.
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}
	
	@Override
	public void onStopLoading() {
		/* Stop loading a background thread */
		cancelLoad();
	}
	
	@Override
	public void onReset() {
		/* Destroy the loader */
		
		// Stop loading
		onStopLoading();
		
		// Release resources
		if(mData != null) {
			onReleaseResources(mData);
			mData = null;
		}
		
		// Unregister receiver (observer)
		if (mObserver != null) {
			getContext().unregisterReceiver(mObserver);
			mObserver = null;
		}
	}
	
	@Override
	public void onCanceled(ArrayList<SharedVesselModel> data) {
		/* A load was canceled but still produced data */
		super.onCanceled(data);
		
		// Release resources
		onReleaseResources(data);
	}
	
	private void onReleaseResources(ArrayList<SharedVesselModel> data) {
		/* Perform any clean up here
		   This can occur before the loader resets
		   or mid-load.  Consequently, onReset will
		   potentially try to clean up resources that
		   have already been release.*/
	}

	@Override
	public void onAbandon() {
		// Unbinds before the superclass handles the abandon.
		getContext().unbindService(mConnection);
		super.onAbandon();
	}

	private class SharedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forces a load if started; otherwise marks the content changed for the next
			// onStartLoading.
			onContentChanged();
		}
	}
}
