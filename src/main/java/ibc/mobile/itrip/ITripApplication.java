package ibc.mobile.itrip;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class ITripApplication extends MultiDexApplication implements ViewModelStoreOwner {

    public static final String PROFILE_PREFS = "profilePrefs";
    public static final String PROFILE_JSON = "profile_json";

    private static ITripApplication instance;
    // Objetos necesarios para obtener un ViewModel correctamente, donde haya un ViewModelStoreOwner
    // En este caso, la clase Application en lugar de una activity o fragment
    private ViewModelStore viewModelStore;
    private ViewModelProvider.Factory viewModelFactory;

    public ITripApplication() {
        viewModelStore = new ViewModelStore();
    }

    // El metodo onCreate se llama apenas se inicia la app, se puede usar para inicializacion general

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidGraphicFactory.createInstance(this);

        // Configuración de ViewModels que usan métodos factory o constructor con parámetros
        Map<Class<? extends ViewModel>, Supplier<? extends ViewModel> > creators = new HashMap<>();

        creators.put(DataViewModel.class,
                DataViewModel::new);

        creators.put(TracksViewModel.class, () -> new TracksViewModel(getApplicationContext()));

        creators.put(PoisViewModel.class, () -> new PoisViewModel(getApplicationContext()));

        creators.put(RoutesViewModel.class, () -> new RoutesViewModel(getApplicationContext()));

        // Usando nuestra factory customizada que implementa ViewModelProvider.Factory
        viewModelFactory = new ITripViewModelFactory(creators);
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        return viewModelFactory;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
