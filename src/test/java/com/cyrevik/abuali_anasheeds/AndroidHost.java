/*
 * The constructor must run before the app binds its services, since it registers the binders they
 * receive and resets the statics Robolectric carries between tests. service() keeps one instance
 * per class, shared by binding and starting. deliver() drains Robolectric's started-service queue
 * into those instances. record() must be called before the step whose broadcasts it collects, and
 * those broadcasts arrive only once idle() or deliver() has run the main looper.
 */
package com.cyrevik.abuali_anasheeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric, for the start and the tests: it creates the app's
 * services when they are bound or started, delivers the intents the app starts to them, runs
 * IntentService work to its end, mounts the external storage as a phone has it, and gives
 * Robolectric's MediaPlayer media info for any source. Its shadow of Activity, registered in
 * robolectric.properties, prepares a managed dialog each time it is shown, as Android does.
 */
final class AndroidHost {

    /**
     * The duration in milliseconds that every MediaPlayer source reports.
     */
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, the same key deliver reads from an intent's component, so a bound
     * service and a started one are the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increased before every onStartCommand, so each start gets a new id.
     */
    private int startId;

    AndroidHost() {
        // Robolectric keeps static fields from test to test: a new app starts with no broadcast
        // receivers of earlier services and no registered cache maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // With storage reported as mounted, code that checks the storage state goes on to use the
        // external folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The activity binds AudioService with its START or PLAY intent, AudioCacheService with
        // its own; Robolectric hands out a binder by intent, else its one default.
        ComponentName player = new ComponentName(app, AudioService.class);
        // Created here so that the instance behind the binder is also the one deliver later
        // starts.
        IBinder binder = service(AudioService.class).onBind(new Intent());
        for (String action : new String[] { "START", "PLAY" }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                    "com.cyrevik.abuali_anasheeds.audio.action." + action).setComponent(player),
                    player, binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent()));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        T service = (T) services.get(type.getName());
        if (service == null) {
            // create() runs onCreate, and the instance stays in the map for the rest of the test.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return service;
    }

    /**
     * Delivers every intent started so far, and those they start in turn, then lets the main
     * looper run what they posted.
     */
    void deliver() {
        // Runs pending main-looper work first, since it may start more services.
        idle();
        Intent intent;
        // The last delivered intent, kept for the identity test below, which compares by reference
        // and not with equals.
        Intent previous = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound intents among the started ones: the START intents only
            // bind, and playTrackAt binds with the very PLAY intent it has just started.
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")
                    || intent == previous) {
                continue;
            }
            previous = intent;
            String className = intent.getComponent().getClassName();
            Service service = services.get(className);
            try {
                if (service == null) {
                    // The intent is also given to buildService as the service's own intent.
                    service = (Service) Robolectric.buildService(
                            Class.forName(className).asSubclass(Service.class), intent)
                            .create().get();
                    // IntentServices are built fresh for each intent and destroyed after it, as
                    // Android stops one once its queue is empty; other services persist in the
                    // map.
                    if (!(service instanceof IntentService)) {
                        services.put(className, service);
                    }
                }
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Flags 0 marks a normal start, not a redelivery.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The IntentService's worker looper: wait until it has handled the intent.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                // onDestroy quits the worker looper, so the next intent for this class gets a new
                // instance and thread.
                service.onDestroy();
            }
            // Runs what the service posted, such as local broadcasts, before the next intent is
            // taken; anything it started joins the queue this loop reads.
            idle();
        }
    }

    /**
     * The local broadcasts of the given actions (category DEFAULT), in the order they arrive.
     */
    List<Intent> record(String... actions) {
        // The list fills in place as broadcasts arrive, so the caller keeps it and reads it after
        // idle or deliver.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without this, intents carrying category DEFAULT, such as SetRingtoneService's, would not
        // match, since an intent's categories must all be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; the constructor's reset of mInstance drops it along
        // with the old manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void idle() {
        // Runs every task now due on the main looper, including tasks posted while these run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's Activity.showDialog runs onPrepareDialog every time it shows a managed dialog;
     * Robolectric's runs it only when it creates the dialog. This one prepares a saved dialog
     * too, then shows it as Robolectric does.
     */
    @Implements(Activity.class)
    public static class PreparingShadowActivity extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Null before the first show; super then creates the dialog, and Robolectric prepares
            // it itself.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, so it is called by reflection on the real
                // activity.
                ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
