/*
 * Each AndroidHost sets up a fresh environment for one test. The constructor resets static state,
 * creates every declared service and registers it for binding. After that, open launches screens,
 * and settle runs the main looper and delivers the intents that the StartedServices shadow
 * captured. waitFor repeats settle while work runs on other threads, and closeAll takes the
 * screens down. The services map gives each declared class name its single instance; the static
 * started list is filled by the shadow and emptied by settle.
 */
package com.galdezo.Aitana;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: it creates each service that the manifest
 * declares, connects bindService to it, hands every started intent to its service, and opens the
 * launcher screens. Robolectric alone only records startService and binds nothing. Each host is a
 * new process: the app's static state from an earlier one is gone. Its shadows, named in
 * robolectric.properties, record the services that the app starts and keep Android's own
 * managed dialogs.
 */
public class AndroidHost {

    /** Actions under which the screens bind a service. */
    private static final String[] BIND_ACTIONS = {null, "com.galdezo.Aitana.audio.action.START",
            "com.galdezo.Aitana.audio.action.PLAY"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the manifest's class name, which is also the class name a started intent's
     * component carries.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Counts across every delivery, so each onStartCommand gets a new, higher start id.
     */
    private int startId;

    public AndroidHost() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        // Clearing these statics stands in for a fresh process, so AudioCacheService's cacheMaps
        // and the LocalBroadcastManager instance don't carry over from an earlier test.
        clear(AudioCacheService.class, "cacheMaps");
        clear(LocalBroadcastManager.class, "mInstance");
        // Throws away intents left from an earlier host, so the first settle delivers only this
        // test's intents.
        StartedServices.take();
        // Every media player the app opens sees a 3000 ms file with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowApplication shadowApp = shadowOf(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES);
        List<ServiceController<?>> created = new ArrayList<>();
        for (ServiceInfo declared : info.services) {
            ComponentName name = new ComponentName(app, declared.name);
            ServiceController<?> controller = Robolectric.buildService(
                    Class.forName(declared.name).asSubclass(Service.class));
            services.put(declared.name, controller.get());
            // Adding at index 0 reverses the manifest order, so the last declared service is
            // created first.
            created.add(0, controller);
            // One mapping is made per action, with the service's component set, so a bind under
            // any of these actions reaches this service. onBind is called here, before the service
            // is created.
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action).setComponent(name);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
                        controller.get().onBind(intent));
            }
        }
        // A service that binds another one when it is created is declared before it.
        for (ServiceController<?> controller : created) {
            controller.create();
        }
    }

    private static void clear(Class<?> type, String staticField)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The one instance of a declared service. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Returns null for a type the manifest doesn't declare. The unchecked cast holds because
        // each key is its own instance's class name.
        return (T) services.get(type.getName());
    }

    /** The launcher screens that the manifest declares, in its order. */
    public List<ResolveInfo> launchers() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, 0);
    }

    /** Opens a screen as its launcher entry does, and lets it settle. */
    public <T extends Activity> T open(Class<T> type, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, postCreate, resume and visible, so the screen is in the
        // foreground when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        // Settling here delivers anything the screen started during those callbacks.
        settle();
        return controller.get();
    }

    /** Closes the screens, as leaving the app does. */
    public void closeAll() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
        // Settling afterwards delivers intents that the screens started while closing.
        settle();
    }

    /**
     * Runs the main looper and hands the started intents to their services, in the order the app
     * started them, until nothing is left.
     */
    public void settle() {
        // The loop stops after 200 rounds even if intents keep arriving, and then returns without
        // failing.
        for (int round = 0; round < 200; round++) {
            // Idling first runs posted work that may start services; a round in which nothing was
            // started ends the loop.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = StartedServices.take();
            if (started.isEmpty()) {
                return;
            }
            for (Intent intent : started) {
                // Each intent goes to the instance registered under its component's class name,
                // with flags 0.
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0,
                        ++startId);
            }
        }
    }

    /** Settles until the condition holds, waiting for background work; fails after 10 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        // Uses wall-clock time rather than the looper's, because the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep gives those threads time to progress between settles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records every service that the app starts, in order; a bind goes elsewhere. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StartedServices extends ShadowContextImpl {
        /**
         * Static and shared by every context's shadow. take copies and clears under the class lock
         * in one step, so no intent is lost or delivered twice.
         */
        private static final List<Intent> started = new ArrayList<>();

        static synchronized List<Intent> take() {
            List<Intent> taken = new ArrayList<>(started);
            started.clear();
            return taken;
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            synchronized (StartedServices.class) {
                started.add(service);
            }
            // After recording, the intent still goes on to Robolectric's own startService
            // handling.
            return super.startService(service);
        }
    }

    /**
     * Android's own managed dialogs, which the screens use: Robolectric's ShadowActivity keeps
     * a removed dialog showing and gives a recreated screen none back.
     */
    @Implements(Activity.class)
    public static class ManagedDialogsActivity extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A @Direct reflector call runs Activity's own showDialog and bypasses this shadow, so
            // the framework's managed-dialog bookkeeping takes place.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    /** Activity's own dialog methods. */
    @ForType(Activity.class)
    public interface ManagedDialogs {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
