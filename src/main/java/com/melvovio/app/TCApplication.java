/*
 * Sets up process-wide services when the app starts and keeps shared static state: one PubNub
 * client tied to a single event id, the visible activity, and the package signatures. onCreate
 * runs a fixed startup sequence and then registers the app as a process lifecycle observer. After
 * initSyncManager has been called, coming to the foreground starts a 60-second sync poll and going
 * to the background stops it. Each start and destroy also clears stored data when
 * TCActivity.sessionData is empty. Messages from RxBus go to the visible dialog fragment, or
 * appear as a toast when there is none.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.ActivityHelper;
import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DimensionUtils;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.FeedbackUtils;
import com.melvovio.app.utils.MessageEvent;
import com.melvovio.app.utils.RxBus;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import cleanup.Cleaner;
import database.Database;
import listeners.MessageListener;
import messaging.PubNubCallback;
import realtime.PubNubListener;
import settings.AppSettings;
import setup.Startup;
import sync.SyncManager;

/**
 * Static fields are read by static helpers from anywhere in the process; onCreate sets instance to
 * the first Application object only.
 */
public class TCApplication extends MultiDexApplication implements LifecycleObserver {

    private PubNubCallback callback;
    private WebView webView;
    private String pendingKey = null;
    private ActivityHelper helper;
    private SyncManager syncManager;
    private Timer pollTimer;
    private static TCApplication instance;
    /**
     * Client for activeEventId; null before the first build and after a build for an event whose
     * settings lack either PubNub key.
     */
    private static PubNub pubNub;
    private static Signature[] signatures;
    /**
     * Starts as "" and changes only when initPubNub builds a client, so a failed build leaves the
     * previous id in place.
     */
    private static String activeEventId = "";
    /**
     * Set true by setCurrentActivity and false by clearActivityVisible; subscribeToEvents drops
     * bus messages while it is false.
     */
    private static boolean activityVisible;
    private static BaseActivity currentActivity;
    private static NetworkChangeReceiver networkReceiver;

    private Timer idleTimer = new Timer();

    private TimerTask pollTask;

    public static void clearActivityVisible() {
        activityVisible = false;
    }
    /**
     * Builds a client on demand for the session's event id; the result can still be null if that
     * id is empty or its settings have no keys.
     */
    public static PubNub getPubNub() {
        if (pubNub == null) {
            resetPubNub(UserSession.getInstance().getEventId());
        }
        return pubNub;
    }
    /**
     * Inserts a row into the "ad" table with logged_this_session set to "0"; onCreate calls it
     * twice, before and after Database.initTables.
     */
    private void logSessionStart() {
        ContentValues values = new ContentValues();
        values.put("logged_this_session", "0");
        if (getApplicationContext() != null) {
            Database.insert("ad", values);
        }
    }
    public static Signature[] getSignatures() {
        return signatures;
    }
    /**
     * Writes the current time in milliseconds only when no value is stored yet, so the first
     * launch's timestamp survives later launches.
     */
    private void ensureFirstLaunchTime() {
        String firstLaunchTime = Analytics2.getValue(getApplicationContext(), "QXBw", getString(R.string.barcode), "");
        if (StringUtils.isEmpty(firstLaunchTime)) {
            firstLaunchTime = String.valueOf(System.currentTimeMillis());
            Analytics2.setValue(getApplicationContext(), "QXBw", getString(R.string.barcode), firstLaunchTime);
        }
    }
    private void initDataStore() {
        StringUtils.initStore(getApplicationContext());
    }
    /**
     * Registers a receiver for connectivity changes at runtime; the static field keeps it
     * reachable for the life of the process.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }
    public static void setCurrentActivity(BaseActivity activity) {
        activityVisible = true;
        currentActivity = activity;
    }
    /**
     * Does nothing for an empty id and keeps the current client. Otherwise it reads the
     * messagingsettings row for the event and needs both the subscribe and publish keys, or it
     * clears pubNub. It builds the UUID from the device id and derives the auth key from that
     * UUID. getInstance must already return the Application, so this only works after onCreate has
     * set instance.
     */
    public static void initPubNub(String eventId) {
        if (!StringUtils.isEmpty(eventId)) {
            DataRow settings = Database.getRow("messagingsettings", "eventid", eventId);
            PNConfiguration configuration = new PNConfiguration();
            if (settings.has("pubnubsubscribekey") && settings.has("pubnubpublishkey")) {
                configuration.setSubscribeKey(settings.getString("pubnubsubscribekey"));
                configuration.setPublishKey(settings.getString("pubnubpublishkey"));
                configuration.setSecure(true);

                TCApplication app = TCApplication.getInstance();

                if (app.getApplicationContext() != null) {
                    String uuid = DeviceUtils.getDeviceId(TCApplication.getInstance().getApplicationContext());
                    configuration.setUuid(uuid);
                    configuration.setAuthKey(DimensionUtils.createAuthKey(uuid));
                }
                pubNub = new PubNub(configuration);
                pubNub.addListener(new PubNubListener(TCApplication.getInstance().getApplicationContext()));
                activeEventId = eventId;
            } else {
                pubNub = null;
            }
        }
    }
    /**
     * Compares the event's language with the device default and switches only when they differ.
     * For example, with default en_US the default becomes "en-US" if LANGUAGES has en_US or en-US,
     * and "en" otherwise. An event language of "fr" then becomes new Locale("fr") for both the app
     * resources and the system resources.
     */
    public static void updateLanguage(Context context, String eventId) {
        Configuration cfg = context.getResources().getConfiguration();
        String eventLang = DeviceUtils.getSetting(context, eventId, "language");
        Log2.log("FRD_LNG_TCA", "Lang: " + eventLang);
        if (!StringUtils.isEmpty(eventLang)) {
            String currentLocale = Locale.getDefault().toString();
            String defaultLang;
            if (DeviceUtils.LANGUAGES.containsKey(currentLocale) || DeviceUtils.LANGUAGES.containsKey(currentLocale.replace("_", "-"))) {
                defaultLang = currentLocale.replace("_", "-");
            } else {
                defaultLang = Locale.getDefault().getLanguage().split("_")[0];
            }
            Log2.log("FRD_LNG_TCA", "Locale Default: " + Locale.getDefault().toString());
            Log2.log("FRD_LNG_TCA", "Conflang: " + defaultLang);
            if (!eventLang.equals(defaultLang)) {

                Locale locale;
                // The two Chinese variants map to Locale constants, because new Locale with a
                // whole tag such as "zh_CN" would treat it all as the language code.
                if (eventLang.equals("zh_CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if (eventLang.equals("zh_TW")) {
                    locale = Locale.TRADITIONAL_CHINESE;
                } else {
                    locale = new Locale(eventLang);
                }
                Log2.log("FRD_LNG_TCA", "Locale set by updateLanguae: " + locale.toString());

                cfg.locale = locale;
                Locale.setDefault(locale);
                context.getResources().updateConfiguration(cfg, context.getResources().getDisplayMetrics());

                Configuration sysCfg = Resources.getSystem().getConfiguration();
                sysCfg.locale = locale;
                Resources.getSystem().updateConfiguration(sysCfg, Resources.getSystem().getDisplayMetrics());
            }
        }
    }
    public static boolean isActivityVisible() {
        return activityVisible;
    }
    private void initCalligraphy() {
        CalligraphyConfig config = new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build();
        CalligraphyConfig.initDefault(config);
    }
    /**
     * The first sync runs 60 s after the call and then every 60 s on the timer's own thread;
     * syncManager must be set before the first run.
     */
    private void startPollTimer() {

        // A TimerTask runs on one timer only, so every start (a later initSyncManager, a return to
        // the foreground) replaces the timer and schedules a new task.
        if (pollTimer != null) pollTimer.cancel();
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                syncManager.sync();
            }
        };
        pollTimer.scheduleAtFixedRate(pollTask, 60000L, 60000L);

    }

    /**
     * Installs the secondary dex files before onCreate, so classes outside the main dex can load
     * during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public synchronized static TCApplication getInstance() {
        return instance;
    }
    public void setCallback(PubNubCallback callback) {
        this.callback = callback;
    }
    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    private void loadSignatures() {
        try {
            // On failure signatures keeps its previous value, null on first start.
            signatures = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception e) {
            Log2.log("App", "S not found");
        }
    }
    public static void clearSignatures() {
        signatures = null;
    }
    /**
     * Because it runs at both ON_START and ON_DESTROY, a process with an empty or null session map
     * wipes its stored data each time it returns to the foreground.
     */
    private void clearDataIfEmpty() {
        HashMap sessionData = TCActivity.sessionData;
        if (sessionData == null || sessionData.isEmpty()) {
            Log2.log("FRD_TIMEOUT", "Data cleared (by app destroy or app launch)");
            Cleaner.clear(getApplicationContext());
        }
    }
    /**
     * Work is subscribed on the io scheduler and observed on the main thread, so the toast and
     * fragment calls run on the UI thread. onCreate calls this once.
     */
    private static void subscribeToEvents() {
        RxBus.Rx.get().getInstance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MessageEvent>() {
            @Override
            public void accept(MessageEvent event) throws Exception {
                if (TCApplication.activityVisible && TCApplication.currentActivity != null) {
                    // A dialog that is showing takes the message instead of the toast.
                    DialogFragment fragment = TCApplication.getCurrentFragment();
                    if (fragment != null) {
                        TCApplication.dispatchToFragment(fragment, event.get());
                    } else {
                        Toast.makeText(TCApplication.currentActivity, event.get(), Toast.LENGTH_SHORT).show();
                        FeedbackUtils.INSTANCE.delay(TCApplication.currentActivity, 200L);
                    }
                }
            }
        });
    }
    /**
     * When the id matches, the current client comes back without a rebuild and may be null. Any
     * other id rebuilds the client through resetPubNub.
     */
    public static PubNub getPubNubForEvent(String eventId) {
        if (eventId.equals(activeEventId)) {
            return pubNub;
        }

        resetPubNub(eventId);

        return pubNub;
    }
    /**
     * Keeps the last DialogFragment in the fragment manager's list, so with two dialogs the later
     * one wins. The caller has already checked that currentActivity is non-null.
     */
    private static DialogFragment getCurrentFragment() {
        List<Fragment> fragments = currentActivity.getSupportFragmentManager().getFragments();

        DialogFragment result = null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    result = (DialogFragment) fragment;
                }
            }
        }
        return result;
    }
    public static void resetPubNub(String eventId) {
        // A different event id destroys and drops the current client so initPubNub builds one for
        // the new event; the same id keeps the existing client unless it is null.
        if (!activeEventId.equals(eventId) && pubNub != null) {
            pubNub.destroy();
            pubNub = null;
        }
        if (pubNub == null) {
            initPubNub(eventId);
        }

    }
    /**
     * A dialog that does not implement MessageListener drops the message, and no toast is shown in
     * that case either.
     */
    private static void dispatchToFragment(DialogFragment fragment, String message) {
        if (fragment instanceof MessageListener) {
            ((MessageListener) fragment).onMessage(message, null);
        }
    }
    /**
     * Fires when the whole process leaves the foreground; a non-null syncManager means
     * initSyncManager has already created pollTimer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        if (syncManager != null) {
            pollTimer.cancel();
        }
    }
    /**
     * Stops both timers and may clear stored data via clearDataIfEmpty.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        if (syncManager != null) {
            pollTimer.cancel();
        }
        clearDataIfEmpty();
    }
    /**
     * Polling resumes only if initSyncManager has been called; before that, returning to the
     * foreground only checks the session data.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        clearDataIfEmpty();
        if (syncManager != null) {
            startPollTimer();
        }
    }
    /**
     * instance is set before super.onCreate and before the database, settings and PubNub helpers
     * run, because static code reaches the app through getInstance. Fonts and Startup run before
     * it is set.
     */
    @Override
    public void onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        UiUtils.Fonts.init(this);
        Startup.init(this);

        Constants.prefix = "QFZ";

        if (TCApplication.instance == null) {
            TCApplication.instance = this;
        }

        super.onCreate();

        Database.init(this);
        // Called with a null event id, so the language comes from whatever DeviceUtils.getSetting
        // returns for no event.
        TCApplication.updateLanguage(this, null);
        AppSettings.load();
        ensureFirstLaunchTime();
        initCalligraphy();
        subscribeToEvents();
        logSessionStart();
        registerNetworkReceiver();
        // Registers the annotated ON_START/ON_STOP/ON_DESTROY methods for the whole process, not
        // for a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        loadSignatures();
        initDataStore();
        Database.initTables(this);
        logSessionStart();
    }
    /**
     * Each call replaces the manager and restarts the timer. The poll task reads the syncManager
     * field when it runs, so it always uses the latest manager.
     */
    public void initSyncManager() {
        syncManager = new SyncManager();
        startPollTimer();
    }
    public PubNubCallback getCallback() {
        return callback;
    }
    public WebView getWebView() {
        return this.webView;
    }
    public String getPendingKey() {
        return this.pendingKey;
    }
    public void setPendingKey(final String key) {
        this.pendingKey = key;
    }
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
    /**
     * Creates the helper on first use and returns the same one after that; the check has no
     * synchronization.
     */
    public ActivityHelper getHelper() {
        if (helper == null) { helper = new ActivityHelper(); }
        return helper;
    }


}
