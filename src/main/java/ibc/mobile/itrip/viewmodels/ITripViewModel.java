/*
 * Stores two map choices in a private SharedPreferences file named after the class. It also raises
 * a LiveData flag when the last online map changes. setLastOnlineMap compares the new value with
 * the stored one before writing it. In the reverse order it would compare against its own value
 * and never raise the flag.
 */
package ibc.mobile.itrip.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.PreferencesFacade;

public class ITripViewModel extends AndroidViewModel {
    public static final String BASE_MAP = "base_map";
    private static final String LAST_DOWNLOAD_MAP = "last_download_map";
    private final Context mContext;
    private MutableLiveData<Boolean> purgeCacheLiveData = new MutableLiveData<>(false);
    private PreferencesFacade preferencesFacade;

    public ITripViewModel(Application context) {
        super(context);
        mContext = context;
        preferencesFacade = new AndroidPreferences(mContext.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
    }

    public LiveData<Boolean> getPurgeCacheLiveData() {
        return purgeCacheLiveData;
    }

    public void setPurgeCacheLiveData(Boolean purge) {
        // Uses setValue rather than postValue, so this method must be called on the main thread.
        purgeCacheLiveData.setValue(purge);
    }

    public void setLastOnlineMap(int downloadMap) {
        compareOnlineMaps(downloadMap);
        preferencesFacade.putInt(LAST_DOWNLOAD_MAP, downloadMap);
        preferencesFacade.save();
    }

    public int getLastOnlineMap() {
        // Defaults to 1 when nothing is stored. A first setLastOnlineMap(2) finds 1 != 2 and
        // raises the purge flag, while a first call with 1 does not.
        return this.preferencesFacade.getInt(LAST_DOWNLOAD_MAP, 1);
    }

    public void compareOnlineMaps(int compareMap) {
        if (getLastOnlineMap() != compareMap)
            setPurgeCacheLiveData(true);
    }

    public int getCurrentBaseMap() {
        // Defaults to 0 when no base map has been saved.
        return this.preferencesFacade.getInt(BASE_MAP, 0);
    }

    public void setCurrentBaseMap(int baseMap) {
        preferencesFacade.putInt(BASE_MAP, baseMap);
        preferencesFacade.save();
    }

}
