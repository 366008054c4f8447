/*
 * Keeps one eagerly created instance of each app-wide service and hands them out through static
 * getters. The single instance is built when the class initializes, and its constructor creates
 * every service in a fixed order, so any side effects of those constructors happen at that time.
 * After that, each getter returns the same object on every call.
 */
package services;

import android.os.Build;

import com.google.android.gms.internal.ads.al0;
import com.google.android.gms.internal.ads.b90;
import com.google.android.gms.internal.ads.bv;
import com.google.android.gms.internal.ads.d00;
import com.google.android.gms.internal.ads.fm0;
import com.google.android.gms.internal.ads.hr0;
import com.google.android.gms.internal.ads.lu;
import com.google.android.gms.internal.ads.m52;
import com.google.android.gms.internal.ads.n52;
import com.google.android.gms.internal.ads.oa0;
import com.google.android.gms.internal.ads.oh0;
import com.google.android.gms.internal.ads.rn0;
import com.google.android.gms.internal.ads.rt0;
import com.google.android.gms.internal.ads.ub0;
import com.google.android.gms.internal.ads.ws;
import com.google.android.gms.internal.ads.yn0;

import util.ExecutorHolder;
import util.Executors;

import core.AppState;
import core.ConfigBinder;
import core.ConfigCache;
import core.Settings;
import core.StorageHelper;

import platform.LayoutManager;
import platform.InputHandler;
import platform.PlatformInfo;
import platform.ResourceLoader;
import platform.SessionTracker;
import platform.UiController;
import platform.ViewBinder;

public final class ServiceLocator {

    /**
     * Built during class initialization, which the JVM runs once, so the first call to any getter
     * triggers construction of every service.
     */
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    /**
     * Every field is final and assigned once in the constructor, so no getter can return null or a
     * different object later.
     */
    private final hr0 mediaHandler;
    private final rt0 runtime;
    private final n52 adLoader;
    private final ExecutorHolder clock;
    private final Analytics eventBus;
    private final ws sharedPrefs;
    private final lu logger;
    private final bv reporter;
    private final d00 tracker;
    private final oa0 config;
    private final ub0 factory;
    private final AppState appState;
    private final Settings settings;
    private final StorageHelper registry;
    private final ConfigBinder provider;
    private final ConfigCache resolver;
    private final oh0 scheduler;
    private final al0 ads;

    private final fm0 formatter;
    private final SessionTracker bridge;
    private final PlatformInfo deviceInfo;
    private final ResourceLoader counters;
    private final InputHandler network;
    private final UiController cache;
    private final LayoutManager session;
    private final ViewBinder textCache;

    private final rn0 notifier;
    private final b90 storage;

    private final yn0 sync;


    /**
     * Being protected, the constructor can also be called from other classes in package services.
     * Because the class is final, no subclass can call it.
     */
    protected ServiceLocator() {
        appState = new AppState();
        settings = new Settings();
        bridge = new SessionTracker();
        runtime = new rt0();
        // The implementation is chosen from the running device's SDK level when the instance is
        // built.
        deviceInfo = PlatformInfo.forSdkVersion(Build.VERSION.SDK_INT);
        sharedPrefs = new ws();
        formatter = new fm0();
        counters = new ResourceLoader();
        logger = new lu();
        // Takes the executor holder from Executors.getInstance() and does not make a new one, so
        // it is shared with any other code that calls that method.
        clock = Executors.getInstance();
        eventBus = new Analytics();
        tracker = new d00();
        network = new InputHandler();
        scheduler = new oh0();
        storage = new b90();
        notifier = new rn0();
        config = new oa0();
        registry = new StorageHelper();
        cache = new UiController();
        provider = new ConfigBinder();
        resolver = new ConfigCache();
        factory = new ub0();
        session = new LayoutManager();
        // Declared as n52 but built as m52, which the assignment requires to be an n52 type.
        adLoader = new m52();
        reporter = new bv();
        ads = new al0();
        textCache = new ViewBinder();
        mediaHandler = new hr0();
        sync = new yn0();
    }

    /**
     * Each getter returns the field of the single instance and never creates anything itself.
     */
    public static hr0 getMediaHandler() {
        return INSTANCE.mediaHandler;
    }

    public static rt0 getRuntime() {
        return INSTANCE.runtime;
    }

    public static n52 getAdLoader() {
        return INSTANCE.adLoader;
    }

    public static ExecutorHolder getClock() {
        return INSTANCE.clock;
    }

    public static Analytics getEventBus() {
        return INSTANCE.eventBus;
    }

    public static ws getSharedPrefs() {
        return INSTANCE.sharedPrefs;
    }

    public static lu getLogger() {
        return INSTANCE.logger;
    }

    public static bv getReporter() {
        return INSTANCE.reporter;
    }

    public static d00 getTracker() {
        return INSTANCE.tracker;
    }

    public static oa0 getConfig() {
        return INSTANCE.config;
    }

    public static ub0 getFactory() {
        return INSTANCE.factory;
    }

    public static AppState getAppState() {
        return INSTANCE.appState;
    }

    public static Settings getSettings() {
        return INSTANCE.settings;
    }

    public static StorageHelper getRegistry() {
        return INSTANCE.registry;
    }

    public static ConfigBinder getProvider() {
        return INSTANCE.provider;
    }

    public static ConfigCache getResolver() {
        return INSTANCE.resolver;
    }

    public static oh0 getScheduler() {
        return INSTANCE.scheduler;
    }

    public static al0 getAds() {
        return INSTANCE.ads;
    }

    public static fm0 getFormatter() {
        return INSTANCE.formatter;
    }

    public static SessionTracker getBridge() {
        return INSTANCE.bridge;
    }

    public static PlatformInfo getDeviceInfo() {
        return INSTANCE.deviceInfo;
    }

    public static ResourceLoader getCounters() {
        return INSTANCE.counters;
    }

    public static InputHandler getNetwork() {
        return INSTANCE.network;
    }

    public static UiController getCache() {
        return INSTANCE.cache;
    }

    public static LayoutManager getSession() {
        return INSTANCE.session;
    }

    public static ViewBinder getTextCache() {
        return INSTANCE.textCache;
    }

    public static rn0 getNotifier() {
        return INSTANCE.notifier;
    }

    public static yn0 getSync() {
        return INSTANCE.sync;
    }
}
