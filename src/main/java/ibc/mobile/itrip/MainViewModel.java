/*
 * Holds the device list as LiveData for screens to observe; it starts as an empty list, so the
 * first value observers see is never null.
 */
package ibc.mobile.itrip;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ibc.mobile.itrip.pojo.Device;

import java.util.ArrayList;
import java.util.List;

public class MainViewModel extends AndroidViewModel
{
    private final Context mContext;
    private MutableLiveData<List<Device>> deviceData;

    public MainViewModel(Application application) {
        super(application);
        mContext = application;
        deviceData = new MutableLiveData<>(new ArrayList<>());
    }

    public LiveData<List<Device>> getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(List<Device> deviceList) {
        // setValue must be called on the main thread; observers are notified only through this
        // call.
        deviceData.setValue(deviceList);
    }
}
