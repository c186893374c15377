/*
 * Runs the app's startup sequence. It applies the stored night mode and shows device and release
 * details, then works through permission checks, account sign-in, server authentication, an app
 * version check, background initialization and a map update check before the user may continue to
 * ITripActivity. Each step starts from the previous step's callback, in the order permissions,
 * email, authenticate, checkAppVersion, runInitTasks, then checkMapsVersions once init progress
 * reaches 100. Shared state lives in SharedPreferences and in the application-scoped
 * DataViewModel. Dialog fragments call back through the three listener interfaces to download
 * maps, start or skip an app upgrade, and install it.
 */
package ibc.mobile.itrip;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.gms.common.AccountPicker;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.gson.Gson;

import ibc.mobile.itrip.Interfaces.ITripRestApi;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.dialogs.AvailableUpdatesDialogFragment;
import ibc.mobile.itrip.dialogs.DownloadPackageDialogFragment;
import ibc.mobile.itrip.dialogs.DownloadedPackageDialogFragment;
import ibc.mobile.itrip.dialogs.MessageDialogFragment;
import ibc.mobile.itrip.dialogs.NotRegisteredDialogFragment;
import ibc.mobile.itrip.dialogs.QuotaFullDialogFragment;
import ibc.mobile.itrip.helpers.NotificationHelper;
import ibc.mobile.itrip.pojo.AuthPacket;
import ibc.mobile.itrip.pojo.Device;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.pojo.RemoteVersion;
import ibc.mobile.itrip.pojo.ResultPacket;
import ibc.mobile.itrip.pojo.ServerMapfile;
import ibc.mobile.itrip.pojo.ServerMapfiles;
import ibc.mobile.itrip.pojo.User;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.ITripRetrofitInstance;
import ibc.mobile.itrip.utils.MapRetrofitInstance;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.RandomString;
import ibc.mobile.itrip.utils.ServerUrl;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.workers.CleanDatabaseWorker;
import ibc.mobile.itrip.workers.DownloadWorker;
import ibc.mobile.itrip.workers.InitializationWorker;
import ibc.mobile.itrip.workers.UpgradeWorker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Callbacks from the three dialog fragments arrive here. The upgrade offer answers through
 * onInitDownloadPackage or onDismissDownloadPackage, the install confirmation through
 * onConfirmInstallPackage, and the map selection through onUpdateMapfiles.
 */
public class SplashActivity extends AppCompatActivity implements DownloadPackageDialogFragment.DownloadPackageListener, DownloadedPackageDialogFragment.DownloadedPackageListener, AvailableUpdatesDialogFragment.AvailableUpdatesListener {
    /**
     * Its LiveData carry init progress, backup state and the file name of a downloaded upgrade. It
     * also records which map files are being downloaded.
     */
    private DataViewModel dataViewModel;
    private DownloadManager downloadManager;
    private Button continueButton;
    private ProgressBar initProgressBar;
    TextView emailTextView;
    TextView modelView;
    TextView serialView;
    TextView manufacturerView;
    private TextView iniTextView;
    private TextView progressView;
    /**
     * Holds the device serial, account email, display name, avatar URI, server validity flag and
     * user name. runInitTasks reads the IS_VALID flag that authentication writes here, so a device
     * validated on an earlier launch can still initialize when the server cannot be reached.
     */
    private PreferencesFacade validationPrefs;
    /**
     * Stores only the permission denial counter that checkAndRequestPermissions compares against
     * 2.
     */
    private PreferencesFacade permissionsPrefs;
    /**
     * Receives the user's profile with its groups, serialized by Gson under profile_json, when
     * authentication returns code 1.
     */
    private PreferencesFacade profilePrefs;
    private PreferencesFacade downloadPrefs;
    private PreferencesFacade dayNightPrefs;

    /**
     * Set only when the server reports a higher version number. Because it is a field, a true
     * value stays set for later checkAppVersion calls on the same activity instance.
     */
    private boolean newVersion = false;
    /**
     * A twelve-character alphanumeric serial, generated on first launch and persisted under
     * SERIAL. It stays the same across launches for as long as the preferences are kept.
     */
    private String currentSerial = "";
    private long splashDelay = 1000; // milliseconds
    private ImageView backupView;
    private MainViewModel mainViewModel;
    public static ServerMapfiles mapfiles;
    private AsyncTask<Void, Void, Boolean> downloadProgressTask;
    boolean mBound = false;
    /**
     * Saved in onSaveInstanceState so a recreated activity shows the continue button again without
     * waiting for progress.
     */
    boolean initCompleted = false;
    boolean downloading = false;
    boolean askForInstall = false;

    private static final int REQUEST_CODE_EMAIL = 1;
    private static final int REQUEST_CODE_CREATE_APP_FOLDER = 2;
    private static final int MANAGE_ALL_FILES = 99;
    private static final String INIT_WORK = "initWork";
    private static final String CLEAN_WORK = "cleanWork";
    private static final String ITRIP_VALID = "iTripValid";
    private static final String ITRIP_NAME = "nombre";
    private static final String IS_VALID = "isValid";
    /**
     * Day of month joined with the version's year and month parts to form a yyyy-MM-dd string in
     * onCreate.
     */
    private static final String BREAK_DAY = "20";
    public static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    public static final String MAPFILES_PREFS = "mapfilesPrefs";
    private static final String PERMISSIONS_PREFS = "permissionsPrefs";
    private static final String DENIED_COUNT = "deniedCount";
    public static final String SERIAL = "serial";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String AVATAR = "avatar";
    public static final String DAYNIGHT_SETTING = "dayNightSetting";
    public static final String NIGHT_MODE = "night_mode";
    public static final String FRAGMENT_INIT_TAG = "init_task_fragment";
    public static final String FRAGMENT_VERSION_TAG = "version_task_fragment";
    public static final String GMAIL = "gmail";
    /**
     * Request code checked in onRequestPermissionsResult. REQUEST_CODE_EMAIL also has the value 1,
     * but it is delivered through onActivityResult, so the two never meet in the same callback.
     */
    public static final int ITRIP_PERMISSIONS = 1;
    public static final String CONFIRM_INSTALL_DIALOG_TAG = "fragment_confirm_install_dialog";
    private static final String UPGRADE_APP_TAG = "app_upgrade";
    private static final String DOWNLOAD_PREFS = "downloadPrefs";
    private static final String DOWNLOAD_ID = "downloadId";
    private static final String DOWNLOAD_PACKAGE_DIALOG_TAG = "fragment_download_package_dialog";
    private static final String AVAILABLE_UPDATES_DIALOG_TAG = "fragment_available_updates_dialog";
    private static final String MESSAGE_DIALOG_TAG = "fragment_message_dialog";
    private static final String NOT_REGISTERED_DIALOG_TAG = "fragment_not_registered_dialog";
    private static final String QUOTA_FULL_DIALOG_TAG = "fragment_quota_full_dialog";
    /**
     * Base address, passed through ServerUrl.of, used for the version check, the upgrade APK
     * download and map file downloads.
     */
    private static final String UPGRADE_URL = "https://maps.example";
    public static final String INIT_COMPLETED = "initCompleted";
    private FragmentManager fm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night mode is read and applied before setContentView, so the layout is inflated in
        // the chosen mode. With no stored value, the app follows the system setting.
        dayNightPrefs = new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, Context.MODE_PRIVATE));
        AppCompatDelegate.setDefaultNightMode(dayNightPrefs.getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        setContentView(R.layout.activity_splash_new);
        // Notification channels exist only from API 26, so the service and download channels are
        // created only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createServiceChannel(getApplicationContext());
            NotificationHelper.createDownloadChannel(getApplicationContext());
        }

        // Scoped to this activity. It receives the device list when authentication reports a full
        // device quota.
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Get the Application object
        ITripApplication application = (ITripApplication)getApplication();

        // Get the ViewModel by using the ViewModelFactory from the Application class
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        downloadPrefs = new AndroidPreferences(getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE));
        permissionsPrefs = new AndroidPreferences(getSharedPreferences(PERMISSIONS_PREFS, Context.MODE_PRIVATE));
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        fm = getSupportFragmentManager();
        continueButton = findViewById(R.id.continueButton);
        backupView = findViewById(R.id.backupView);
        initProgressBar = findViewById(R.id.initProgressBar);
        iniTextView = findViewById(R.id.iniTextView);
        progressView = findViewById(R.id.progressView);
        PreferencesFacade preferences = new AndroidPreferences(getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE));

        validationPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        profilePrefs = new AndroidPreferences(getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        // An empty stored serial means first launch. A random 12-character string is then
        // generated and saved at once, so every later authenticate call sends the same value.
        currentSerial = validationPrefs.getString(SERIAL, "");
        if (currentSerial.equals("")) {
            currentSerial = RandomString.getAlphaNumericString(12);
            validationPrefs.putString(SERIAL, currentSerial);
            validationPrefs.save();
        }
        serialView = findViewById(R.id.itripSerialView);
        manufacturerView = findViewById(R.id.manufacturerView);
        modelView = findViewById(R.id.modelView);
        emailTextView = findViewById(R.id.emailTextView);
        // Shows the hardware serial when the platform exposes one. When Build.SERIAL reads
        // "unknown", the serial generated above is shown instead.
        serialView.setText(!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString(SERIAL, Build.SERIAL));
        manufacturerView.setText(Build.MANUFACTURER);
        modelView.setText(Build.MODEL);
        // Stays empty until an account email has been stored by sign-in.
        emailTextView.setText(validationPrefs.getString(EMAIL, ""));

        TextView untilView = findViewById(R.id.itripUntilView);
        TextView releaseView = findViewById(R.id.releaseView);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The versionName is split on underscores. splitted[0] is used as month, splitted[1]
            // as year and splitted[2] as revision, so "07_12_3" is shown as "07/12 r3". A name
            // with fewer than three parts, or one that does not parse, throws inside this try;
            // startup then continues with the labels unchanged.
            String[] splitted = pInfo.versionName.split("_");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date chosenDate = sdf.parse(splitted[1] + "-" +splitted[0] + "-" +BREAK_DAY);
            Calendar cal = Calendar.getInstance();
            cal.setTime(chosenDate);
            cal.add(Calendar.MONTH, 1);
            Date currentDate = cal.getTime();
            untilView.setText(getResources().getString(R.string.msg_itrip_version) + " " + splitted[0] + "/" + splitted[1] + " r" + splitted[2]);
            releaseView.setText(" " + splitted[0] + "/" + splitted[1] + " r" + splitted[2]);
            // The release label is made visible only after the version name has parsed.
            releaseView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the startup chain. It runs on every creation, including recreation after a
        // configuration change.
        initializeApp();

        // Finishing the splash after launching ITripActivity keeps it out of the back stack, so
        // pressing back from the main screen does not return here.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the main activity
                Intent mainIntent = new Intent().setClass(
                        SplashActivity.this, ITripActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        // The click only shows a toast; completion is reported separately through getBackupState.
        backupView.setOnClickListener(v -> {
            Toast.makeText(getApplicationContext(), "Copia de Seguridad iniciada...", Toast.LENGTH_LONG).show();
        });
        // After the completion toast the state is reset to false. Otherwise an observer attached
        // later would receive the stored true and show the message again.
        dataViewModel.getBackupState().observe(this, state -> {
            if (state) {
                Toast.makeText(getApplicationContext(), "Copia de Seguridad completada!", Toast.LENGTH_LONG).show();
                dataViewModel.setBackupState(false);
            }
        });
        // Progress is a percentage shown on the bar and as text, so 45 shows "45%". Exactly 100
        // marks init as complete, reveals the continue button and starts the map version check.
        // The view model is application-scoped, so an observer attached after recreation can
        // receive the stored 100 again and repeat the check.
        dataViewModel.getInitProgress().observe(this, progress -> {
            initProgressBar.setProgress(progress);
            progressView.setText(Integer.toString(progress) + "%");
            if (progress == 100) {
                checkMapsVersions();
                iniTextView.setText(getResources().getString(R.string.label_completed));
                initCompleted = true;
                continueButton.setVisibility(View.VISIBLE);
            }
        });
        // A non-null file name means the upgrade APK has been downloaded to the external downloads
        // directory, and the user is asked whether to install it.
        dataViewModel.getUpgradeDownloaded().observe(this, fileName -> {
            if (fileName != null) {
                openInstallNowDialog(fileName);
            }
        });
        // Restores the completed state saved in onSaveInstanceState, so the continue button does
        // not wait for progress to be reported again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(INIT_COMPLETED)) {
            initCompleted = true;
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the not-registered dialog with the stored email and serial. The
     * isFinishing/isDestroyed guard skips the dialog when a late network callback arrives after
     * the activity is gone. commitAllowingStateLoss lets the dialog be added after the instance
     * state was saved without an IllegalStateException.
     */
    private void openNotRegisteredDialog() {
        if (!isFinishing() && !isDestroyed()) {
            try {
                DialogFragment newFragment = NotRegisteredDialogFragment.newInstance(validationPrefs.getString(EMAIL, ""), validationPrefs.getString(SERIAL, ""));
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, NOT_REGISTERED_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al mostrar NotRegisteredDialog: " + e.getMessage());
            }
        }
    }

    /**
     * Used when authentication returns code 2. The device list for this dialog was placed in
     * mainViewModel just before the call.
     */
    private void openQuotaFullDialog() {
        // Verificación de seguridad (isDestroyed)
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Usamos el método estático para pasarle el email
                DialogFragment newFragment = QuotaFullDialogFragment.newInstance(validationPrefs.getString(EMAIL, ""));

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // Añadimos el fragmento con el TAG único
                ft.add(newFragment, QUOTA_FULL_DIALOG_TAG);

                // Usamos allowingStateLoss para evitar errores por cambios de configuración
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                // Si ocurre algún error, quedará registrado en Logcat
                Log.e("ITrip", "Error crítico al intentar mostrar QuotaFullDialog: " + e.getMessage());
            }
        } else {
            Log.w("ITrip", "Se intentó abrir QuotaFullDialog pero la actividad ya no es válida.");
        }
    }

    /**
     * Generic title and message dialog, shared by registration results, pending or suspended
     * accounts and the not-valid branch of runInitTasks. Every use adds its fragment under
     * MESSAGE_DIALOG_TAG.
     */
    private void openMessageDialog(String title, String message) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                DialogFragment newFragment = MessageDialogFragment.newInstance(title, message);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, MESSAGE_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al mostrar MessageDialog: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the registration asynchronously. Retrofit on Android delivers callbacks on the main
     * thread, which is why dialogs can be opened directly in them. Success requires a non-null
     * body whose getSuccess is true. An error response, an empty body or a network failure all
     * produce the failure message, prefixed with the given name.
     */
    public void registerUser(String email, String nombre, String telefono) {
        ITripRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<ResultPacket> loginCall = restApi.register(email, nombre, telefono);

        loginCall.enqueue(new Callback<ResultPacket>() {
            @Override
            public void onResponse(Call<ResultPacket> call, Response<ResultPacket> response) {
                // The activity may be finishing or destroyed by the time the response arrives, so
                // all UI work is skipped then.
                if (!isFinishing() && !isDestroyed()) {
                    // Operación segura de la UI
                    ResultPacket resultPacket = response.body();
                    if (resultPacket != null && resultPacket.getSuccess()) {
                        String title = getResources().getString(R.string.title_user_register);
                        String message = nombre + ", " + getResources().getString(R.string.title_register_success);
                        openMessageDialog(title, message);
                    } else {
                        String title = getResources().getString(R.string.title_user_register);
                        String message = nombre + ", " + getResources().getString(R.string.title_register_failed);
                        openMessageDialog(title, message);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultPacket> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    String title = getResources().getString(R.string.title_user_register);
                    String message = nombre + ", " + getResources().getString(R.string.title_register_failed);
                    openMessageDialog(title, message);
                }
            }
        });
    }

    /**
     * Follows the same flow as registerUser against the changeEmail endpoint, using the
     * change-email success and failure texts.
     */
    public void changeEmail(String email, String nombre, String telefono) {
        ITripRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<ResultPacket> loginCall = restApi.changeEmail(email, nombre, telefono);

        loginCall.enqueue(new Callback<ResultPacket>() {
            @Override
            public void onResponse(Call<ResultPacket> call, Response<ResultPacket> response) {
                if (!isFinishing() && !isDestroyed()) {
                    // Operación segura de la UI
                    ResultPacket resultPacket = response.body();
                    if (resultPacket != null && resultPacket.getSuccess()) {
                        String title = getResources().getString(R.string.title_user_register);
                        String message = nombre + ", " + getResources().getString(R.string.title_register_change_email_success);
                        openMessageDialog(title, message);
                    } else {
                        String title = getResources().getString(R.string.title_user_register);
                        String message = nombre + ", " + getResources().getString(R.string.title_change_email_failed);
                        openMessageDialog(title, message);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultPacket> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    String title = getResources().getString(R.string.title_user_register);
                    String message = nombre + ", " + getResources().getString(R.string.title_change_email_failed);
                    openMessageDialog(title, message);
                }
            }
        });
    }

    /**
     * Returns true when fine location is granted and, on API 33 and later, notification posting as
     * well. Otherwise it starts a system request or shows a dialog and returns false. The caller
     * then stops, and the chain resumes in onRequestPermissionsResult or on a later launch.
     */
    private boolean checkAndRequestPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();

        // 1. Chequeo de Ubicación
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            // Both location permissions are requested together whenever fine location is missing.
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 2. Chequeo de Notificaciones (Lógica para Android 13+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int permissionPostNotifications = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionPostNotifications != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // A missing rationale flag for both permissions means either a first request or a
        // permanent denial, and the stored denial count tells them apart. Below 2 the system
        // prompt is shown again; from 2 on, the settings dialog opens. For example, after two
        // denials counted in onRequestPermissionsResult, the next launch that reaches here opens
        // openAppSettings. When a rationale is due, an explanation dialog comes first, and closing
        // it ends the activity.
        if (!listPermissionsNeeded.isEmpty()) {
            // Lógica para decidir si pedir de nuevo o mandar a Ajustes
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

                // Si el conteo de negaciones es menor a 2, pedimos permiso de nuevo
                if (permissionsPrefs.getInt(DENIED_COUNT, 0) < 2) {
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), ITRIP_PERMISSIONS);
                } else {
                    openAppSettings();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("Permisos requeridos")
                        .setMessage("Esta aplicación necesita los permisos de Ubicación Precisa y Notificaciones para funcionar correctamente.")
                        .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                            ActivityCompat.requestPermissions(SplashActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), ITRIP_PERMISSIONS);
                        })
                        .setNegativeButton(R.string.button_close, (dialog, which) -> finish());
                AlertDialog permissionDialog = builder.create();
                // Button colors are set in the show listener because the dialog's buttons are
                // available only once it is shown.
                permissionDialog.setOnShowListener(dialogInterface -> {
                    permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SplashActivity.this, R.color.colorSecondary));
                    permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(SplashActivity.this, R.color.colorOnSecondary));
                });
                permissionDialog.show();
            }
            // Both the request path and the dialog path return false, so initialization never
            // continues from this method itself.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The decision is based on the current permission state, not on grantResults. If only
        // approximate location is granted, fine location is still missing and the result counts as
        // a denial.
        if (requestCode == ITRIP_PERMISSIONS) {
            // Verificamos si TODO lo necesario fue concedido
            boolean allGranted = checkAllRequiredPermissions();

            if (allGranted) {
                // Reseteamos el contador de rechazos
                permissionsPrefs.putInt(DENIED_COUNT, 0);
                permissionsPrefs.save();
                initializeApp(); // Éxito total: Inicializamos la app
            } else {
                // Incrementamos el contador de rechazos
                int count = permissionsPrefs.getInt(DENIED_COUNT, 0);
                permissionsPrefs.putInt(DENIED_COUNT, count + 1);
                permissionsPrefs.save();

                // Determinamos qué falta específicamente para dar el mensaje correcto
                boolean locationGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean notificationsRequired = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU);
                boolean notificationsGranted = !notificationsRequired || (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

                if (!locationGranted) {
                    Toast.makeText(this, "La ubicación precisa es imprescindible para navegar.", Toast.LENGTH_LONG).show();
                } else if (notificationsRequired && !notificationsGranted) {
                    Toast.makeText(this, "Las notificaciones son necesarias para las alertas de navegación.", Toast.LENGTH_LONG).show();
                }

                finish();
            }
        }
    }

    /**
     * Applies the same rule as checkAndRequestPermissions: fine location, plus notifications on
     * API 33 and later. Coarse location alone is not enough.
     */
    private boolean checkAllRequiredPermissions() {
        int perm1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean locationGranted = (perm1 == PackageManager.PERMISSION_GRANTED);

        boolean notificationsGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int perm2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            notificationsGranted = (perm2 == PackageManager.PERMISSION_GRANTED);
        }
        return locationGranted && notificationsGranted;
    }

    /**
     * Opens this package's system details screen through a package: URI and finishes the activity,
     * so permissions are checked again on the next launch. Closing the dialog also finishes.
     */
    private void openAppSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Permisos requeridos")
                .setMessage("Para continuar, debe habilitar manualmente los permisos de Ubicación y Notificaciones en los Ajustes.")
                .setPositiveButton(R.string.button_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(R.string.button_close, (dialog, which) -> finish());
        AlertDialog permissionDialog = builder.create();
        permissionDialog.setOnShowListener(dialogInterface -> {
            permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SplashActivity.this, R.color.colorSecondary));
            permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(SplashActivity.this, R.color.colorOnSecondary));
        });
        permissionDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only initCompleted is persisted. The rest of the startup chain runs again from onCreate.
        outState.putBoolean(INIT_COMPLETED, initCompleted);
    }

    @Override
    protected void onDestroy() {
        // Clears the downloading flag and cancels the progress task with interruption before the
        // activity is torn down.
        if (downloadProgressTask != null) {
            downloading = false;
            downloadProgressTask.cancel(true);
            downloadProgressTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Receives the maps the user chose in the updates dialog. Each base name is checked again with
     * isInsideDir against the Nautic directory under internal files. Names that would resolve
     * outside that directory are logged and skipped; each remaining map gets its own download
     * worker.
     */
    @Override
    public void onUpdateMapfiles(List<ServerMapfile> updateMapfiles) {
        File destDir = new File(getFilesDir() + "/Nautic");
        for (ServerMapfile mapfile: updateMapfiles) {
            if (!isInsideDir(destDir, mapfile.getBasename())) {
                Log.w("ITrip", "Nombre de mapa no válido: " + mapfile.getBasename());
                continue;
            }
            Long downloadID = downloadFile(ServerUrl.of(UPGRADE_URL), mapfile.getBasename());
        }
    }

    /**
     * Both paths are resolved canonically, so "." and ".." segments and symbolic links are
     * followed. The child path must then start with the directory path plus a separator. For
     * files/Nautic, "a.map" passes and "../x.map" resolves to the parent and fails. The trailing
     * separator stops a sibling such as Nautic2 from matching. Null, empty or unresolvable names
     * return false.
     */
    private boolean isInsideDir(File dir, String name) {
        if (name == null || name.isEmpty()) return false;
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queues a DownloadWorker with the input keys baseUrl, destPath, fileName and filePath; the
     * server path is downloads/mapfiles38/ followed by the name. The work is unique per file name
     * with REPLACE, so requesting the same map twice restarts its download instead of queuing a
     * second copy. The view model then marks that file as downloading.
     */
    private long downloadFile(String baseUrl, String fileName) {
        Data sources = new Data.Builder()
                .putString("baseUrl", baseUrl)
                .putString("destPath", getFilesDir() + "/Nautic")
                .putString("fileName", fileName)
                .putString("filePath", "downloads/mapfiles38/"+fileName)
                .build();
        WorkRequest downloadWork =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInputData(sources)
                        .build();
        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(fileName);
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(fileName, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) downloadWork);
        dataViewModel.changeDownloadingMapfileState(fileName, true);

        return -1;
    }

    /**
     * Asks the upgrade server for the current version, using a Retrofit instance built here on
     * UPGRADE_URL. Local and remote names become integers by joining the second, first and third
     * underscore parts. A local "07_12_3" gives 12073 and a remote "08_12_1" gives 12081, which is
     * larger, so newVersion is set. A remote name with only two parts gets "00" as its third part.
     * Any parse failure is printed and treated as no update.
     */
    private void checkAppVersion() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerUrl.of(UPGRADE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ITripRestApi restApi = retrofit.create(ITripRestApi.class);

        Call<RemoteVersion> call = restApi.currentAppVersion();

        call.enqueue(new Callback<RemoteVersion>() {
            @Override
            public void onResponse(Call<RemoteVersion> call, Response<RemoteVersion> response) {
                RemoteVersion remoteVersion = response.body();
                if (remoteVersion != null) {
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String[] splitted = pInfo.versionName.split("_");
                        Integer baseVersion = Integer.parseInt(splitted[1] + splitted[0] + splitted[2]);
                        if (remoteVersion.getVersionName() != null && !remoteVersion.getVersionName().equals("")) {
                            String[] remoteSplitted = remoteVersion.getVersionName().split("_");
                            Integer currentVersion = Integer.parseInt(remoteSplitted[1] + remoteSplitted[0] + (remoteSplitted.length > 2 ? remoteSplitted[2] : "00"));
                            if (currentVersion.compareTo(baseVersion) > 0) {
                                newVersion = true;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With an update, the download dialog decides what follows; otherwise
                // initialization runs. A network failure also goes straight to runInitTasks, so an
                // unreachable server does not stop startup.
                if (newVersion) {
                    onNewVersion(remoteVersion.getVersionName());
                } else {
                    runInitTasks();
                }
            }

            @Override
            public void onFailure(Call<RemoteVersion> call, Throwable t) {
                runInitTasks();
            }
        });
    }

    /**
     * Offers the new version through DownloadPackageDialogFragment. The answer returns as
     * onInitDownloadPackage or onDismissDownloadPackage, and only the dismiss path goes on to
     * runInitTasks.
     */
    public void onNewVersion(String newVersion) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                DialogFragment newFragment = DownloadPackageDialogFragment.newInstance(newVersion);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, DOWNLOAD_PACKAGE_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al intentar mostrar DownloadPackageDialog: " + e.getMessage());
            }
        } else {
            Log.w("ITrip", "Se detectó nueva versión pero la actividad ya no es válida.");
        }
    }

    /**
     * Fallback when Credential Manager sign-in fails: the Google account picker is started for a
     * result, which comes back in onActivityResult. If no activity can handle the picker, the
     * exception is swallowed and startup stops there. With an email already stored, it follows the
     * same branch as initializeApp.
     */
    public void initializeLegacyApp() {
        if (checkAndRequestPermissions()) {
            String savedEmail = validationPrefs.getString(EMAIL, "");
            if (savedEmail.equals("")) {
                try {
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                    startActivityForResult(intent, REQUEST_CODE_EMAIL);
                } catch (ActivityNotFoundException ignored) {

                }
            } else {
                if (isNetworkAvailable()) {
                    authenticate("");
                } else {
                    // Sin red: ir directamente a chequear app con caché offline
                    Log.d("ITrip", "Sin red, procediendo con caché offline");
                    checkAppVersion();
                }
            }
        }
    }

    /**
     * Any result other than OK for the account picker request finishes the activity, including a
     * cancelled picker. On success, the chosen account name is saved as the email and
     * initializeApp runs again, now taking the stored-email branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            validationPrefs.putString(EMAIL, accountName);
            validationPrefs.save();
            emailTextView.setText(accountName);
            initializeApp();
        } else {
            finish();
        }
    }

    /**
     * Entry point of the startup chain, re-entered after permissions are granted and after the
     * legacy picker. Without a stored email, it asks Credential Manager for a Google ID token,
     * offering accounts not yet authorized and using a fresh random nonce each time. The result is
     * handled by handleSignIn on the main executor, and any error falls back to
     * initializeLegacyApp. With a stored email, it authenticates when Wi-Fi or cellular is up,
     * otherwise it goes to checkAppVersion.
     */
    public void initializeApp() {
        if (checkAndRequestPermissions()) {
            String savedEmail = validationPrefs.getString(EMAIL, "");
            if (savedEmail.equals("")) {
                String nonce = UUID.randomUUID().toString();

                // 1. Configurar las opciones de Google ID
                // setServerClientId es el ID de cliente web del servidor
                GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false) // false permite elegir cuentas aún no autorizadas
                        .setServerClientId("YOUR_SERVER_CLIENT_ID")
                        .setNonce(nonce) // Seguridad contra ataques de repetición
                        .build();

                // 2. Construir la petición general
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

                // 3. Crear el Manager
                CredentialManager credentialManager = CredentialManager.create(this);

                // 4. Lanzar el selector de cuentas de Google
                credentialManager.getCredentialAsync(
                        this,
                        request,
                        null,
                        ContextCompat.getMainExecutor(this),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                handleSignIn(result);
                            }

                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                Log.e("ITrip", "Error tipo: " + e.getType());
                                Log.e("ITrip", "Mensaje: " + e.getMessage());
                                // En caso de error se intenta el método antiguo como respaldo
                                initializeLegacyApp();
                            }
                        }
                );
            } else {
                // Si ya tenemos el email guardado, podemos saltar al chequeo de la App
                if (isNetworkAvailable()) {
                    authenticate("");
                } else {
                    // Sin red: ir directamente a chequear app con caché offline
                    Log.d("ITrip", "Sin red, procediendo con caché offline");
                    checkAppVersion();
                }
            }
        }
    }

    /**
     * Only a custom credential of the Google ID token type is handled. Any other credential type
     * leaves the chain stopped with no message. getId supplies the email to store, and a missing
     * profile picture is stored as an empty avatar string. A failure while reading the credential
     * ends the activity.
     */
    private void handleSignIn(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential
                && credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
            try {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                // Extraer los datos reales de la cuenta
                String email = googleIdTokenCredential.getId(); // Usamos .getId() para obtener el email
                String name = googleIdTokenCredential.getDisplayName();
                Uri avatar = googleIdTokenCredential.getProfilePictureUri();

                // Guardar en las preferencias de validación
                validationPrefs.putString(EMAIL, email);
                validationPrefs.putString(NAME, name);
                validationPrefs.putString(AVATAR, avatar != null ? avatar.toString() : "");
                validationPrefs.save();

                emailTextView.setText(email);
                authenticate("");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ITrip", "Error al procesar la credencial de Google", e);
                finish();
            }
        }
    }

    /**
     * Sends the email, avatar, serial, manufacturer, model, OS release and the app_name_pos string
     * to the server. A non-empty delSerial selects delAndAuth, which also carries the serial of a
     * device to remove. The getValid code picks the next step: 0 not registered, 1 valid, 2 device
     * quota full, 3 registration in process, 4 suspended. Codes 0 and 2 to 4 store IS_VALID false
     * and stop at a dialog; any other code does nothing.
     */
    public void authenticate(String delSerial) {
        iniTextView.setText(getResources().getString(R.string.label_authenticating));
        ITripRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<AuthPacket> loginCall;
        if (delSerial.equals("")) {
            loginCall = restApi.auth(validationPrefs.getString(EMAIL, ""), validationPrefs.getString(AVATAR, ""), validationPrefs.getString(SERIAL, ""), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, getResources().getString(R.string.app_name_pos));
        } else {
            loginCall = restApi.delAndAuth(validationPrefs.getString(EMAIL, ""), validationPrefs.getString(AVATAR, ""), validationPrefs.getString(SERIAL, ""), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, getResources().getString(R.string.app_name_pos), delSerial);
        }
        loginCall.enqueue(new Callback<AuthPacket>() {
            @Override
            public void onResponse(Call<AuthPacket> call, Response<AuthPacket> response) {
                AuthPacket authPacket = response.body();
                if (authPacket != null) {
                    if (authPacket.getValid().equals(0)) {
                        validationPrefs.putBoolean(IS_VALID, false);
                        validationPrefs.save();
                        openNotRegisteredDialog();
                    } else if (authPacket.getValid().equals(1)) {
                        // Only code 1 continues the chain. It stores the valid flag and user name,
                        // saves the profile with its groups as JSON, and goes on to
                        // checkAppVersion.
                        User user = authPacket.getUser();
                        validationPrefs.putBoolean(IS_VALID, true);
                        validationPrefs.putString(ITRIP_NAME, user.getNombre());
                        validationPrefs.save();
                        ProfileModel profileModel = new ProfileModel(user.getEmail(), user.getNombre(), user.getAvatar());
                        profileModel.setGroups(authPacket.getGroups());
                        Gson gson = new Gson();
                        String json  = gson.toJson(profileModel);
                        profilePrefs.putString("profile_json", json);
                        profilePrefs.save();
                        checkAppVersion();
                    } else if (authPacket.getValid().equals(2)) {
                        User user = authPacket.getUser();
                        // A prompt entry with empty fields is inserted at index 0, so the device
                        // list handed to mainViewModel starts with it.
                        authPacket.getDevices().add(0, new Device("Seleccione un dispositivo", "", ""));
                        mainViewModel.setDeviceData(authPacket.getDevices());
                        validationPrefs.putBoolean(IS_VALID, false);
                        validationPrefs.save();
                        openQuotaFullDialog();
                    } else if (authPacket.getValid().equals(3)) {
                        User user = authPacket.getUser();
                        String title = getResources().getString(R.string.title_user_register);
                        String message = user.getNombre() + ", " + getResources().getString(R.string.title_register_in_process);
                        validationPrefs.putBoolean(IS_VALID, false);
                        validationPrefs.save();
                        openMessageDialog(title, message);
                    } else if (authPacket.getValid().equals(4)) {
                        User user = authPacket.getUser();
                        String title = getResources().getString(R.string.title_user_register);
                        String message = user.getNombre() + ", " + getResources().getString(R.string.title_suspended_account);
                        validationPrefs.putBoolean(IS_VALID, false);
                        validationPrefs.save();
                        openMessageDialog(title, message);
                    }
                } else {
                    // An empty body or a network failure leaves IS_VALID as it was.
                    // checkAppVersion and runInitTasks then rely on the flag saved on an earlier
                    // launch, so a previously validated device can still start offline.
                    checkAppVersion();
                }
            }

            @Override
            public void onFailure(Call<AuthPacket> call, Throwable t) {
                checkAppVersion();
            }
        });
    }


    /**
     * Starts initialization only when the last authentication marked the device valid.
     * InitializationWorker and CleanDatabaseWorker are queued as two separate unique works with
     * REPLACE, so a repeated start restarts each one, and no ordering is set between them.
     * Progress comes back through dataViewModel. A device not marked valid gets the no-connection
     * registration message instead, and no init work is queued.
     */
    private void runInitTasks() {
        if (validationPrefs.getBoolean(IS_VALID, false)) {
            iniTextView.setText(getResources().getString(R.string.label_initializing));
            WorkRequest initWork =
                    new OneTimeWorkRequest.Builder(InitializationWorker.class)
                            .build();
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(INIT_WORK);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(INIT_WORK, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) initWork);

            WorkRequest cleanWork =
                    new OneTimeWorkRequest.Builder(CleanDatabaseWorker.class)
                            .build();
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(CLEAN_WORK);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(CLEAN_WORK, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) cleanWork);
        } else {
            String title = getResources().getString(R.string.title_user_register);
            String message = getResources().getString(R.string.title_register_no_connection);
            openMessageDialog(title, message);
        }
    }

    /**
     * Fetches the server's map list and stores it in dataViewModel, even when the body is null.
     * The local variable shadows the static mapfiles field, which is not updated here. The Nautic
     * directory is created if absent before any comparison.
     */
    private void checkMapsVersions() {
        MapRestApi restApi = MapRetrofitInstance.getApiService();
        Call<ServerMapfiles> mapCall = restApi.getMapfiles38();
        mapCall.enqueue(new Callback<ServerMapfiles>() {
            @Override
            public void onResponse(Call<ServerMapfiles> call, Response<ServerMapfiles> response) {
                ServerMapfiles mapfiles = response.body();
                dataViewModel.setMapFilesData(mapfiles);
                if (mapfiles != null) {
                    File destDir = new File(getFilesDir() + "/Nautic");
                    destDir.mkdirs();
                    List<ServerMapfile> upgradedMapfiles = new ArrayList<>();
                    for (ServerMapfile mapfile : mapfiles.getServerMapfiles()) {
                        if (!isInsideDir(destDir, mapfile.getBasename())) {
                            Log.w("ITrip", "Nombre de mapa no válido: " + mapfile.getBasename());
                            continue;
                        }
                        File file = new File(destDir, mapfile.getBasename());
                        // lastModified gives 0 for a missing file. Date reads the server's
                        // modified value as milliseconds. For example, a local file at 1000 and a
                        // remote entry at 2000 with size 5 is selected, while the same newer time
                        // with size 0 is not.
                        Date currentLocal = new Date(file.lastModified());
                        Date currentRemote = new Date(mapfile.getModified());
                        long expectedSize =  mapfile.getSize();
                        // Missing locally, or newer and non-empty on the server
                        if (!file.exists() || (currentRemote.compareTo(currentLocal) > 0 && mapfile.getSize() > 0)) {
                            // Selected maps are marked checked before they are passed to the
                            // dialog.
                            mapfile.setChecked(true);
                            upgradedMapfiles.add(mapfile);
                        }
                    }
                    // The dialog appears only when at least one map needs updating, and its
                    // selection returns in onUpdateMapfiles.
                    if (upgradedMapfiles.size() > 0) {
                        if (!isFinishing() && !isDestroyed()) {
                            try {
                                DialogFragment newFragment = AvailableUpdatesDialogFragment.newInstance(upgradedMapfiles);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(newFragment, AVAILABLE_UPDATES_DIALOG_TAG);
                                ft.commitAllowingStateLoss();
                            } catch (Exception e) {
                                Log.e("ITrip", "Error al intentar mostrar AvailableUpdatesDialog: " + e.getMessage());
                            }
                        } else {
                            Log.w("ITrip", "Se detectaron mapas nuevos pero la actividad ya no es válida.");
                        }
                    }

                }
            }
            @Override
            public void onFailure(Call<ServerMapfiles> call, Throwable t) {

            }
        });
    }

    /**
     * Downloads the chosen APK as ITrip_<version>.apk into the app's external downloads directory
     * and hides the continue button meanwhile. Any earlier file with the same name is deleted
     * first. UpgradeWorker runs as the unique work app_upgrade with REPLACE. This path does not
     * call runInitTasks; the install dialog opens when getUpgradeDownloaded reports a file name.
     */
    @Override
    public void onInitDownloadPackage(String version) {
        continueButton.setVisibility(View.INVISIBLE);
        File downloadFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ITrip_"+version+".apk");
        try {
            if (downloadFile.exists()) downloadFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, getString(R.string.download_init), Toast.LENGTH_SHORT).show();
        Data sources = new Data.Builder()
                .putString("baseUrl", ServerUrl.of(UPGRADE_URL))
                .putString("destPath", getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                .putString("fileName", "ITrip_"+version+".apk")
                .putString("filePath", "downloads/release/ITrip_"+version+".apk")
                .build();
        WorkRequest upgradeWork =
                new OneTimeWorkRequest.Builder(UpgradeWorker.class)
                        .setInputData(sources)
                        .build();
        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(UPGRADE_APP_TAG);
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(UPGRADE_APP_TAG, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) upgradeWork);
    }

    /**
     * Asks whether to install the downloaded file. The confirmation returns as
     * onConfirmInstallPackage.
     */
    private void openInstallNowDialog(String fileName) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                DialogFragment newFragment = DownloadedPackageDialogFragment.newInstance(fileName);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, CONFIRM_INSTALL_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al intentar mostrar DownloadedPackageDialog: " + e.getMessage());
            }
        } else {
            Log.w("ITrip", "Se detectó nueva versión pero la actividad ya no es válida.");
        }
    }

    /**
     * After the default back handling, the whole process is killed, so in-memory state such as the
     * application-scoped view model ends with it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Only Wi-Fi and cellular transports count as available. Any other transport, or no active
     * network, returns false and makes startup skip authentication.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        android.net.Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    @Override
    public void onConfirmInstallPackage(String fileName) {
        installPackage(fileName);
    }

    /**
     * Builds an install intent for the APK in the external downloads directory. The file is shared
     * through FileProvider under the authority ibc.mobile.itrip.provider, and getUriForFile throws
     * if no provider is registered with that authority. Read permission is granted on the content
     * URI so the installer can open the file.
     */
    private void installPackage(String filename) {
        File installFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            askForInstall = true;
        }
        Intent promptInstall;
        promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri downloadedApk =
                FileProvider.getUriForFile( this, "ibc.mobile.itrip.provider", installFile);
        promptInstall.setDataAndType(downloadedApk, "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(promptInstall);
    }

    /**
     * Declining the update continues with normal initialization.
     */
    @Override
    public void onDismissDownloadPackage() {
        runInitTasks();
    }
}
