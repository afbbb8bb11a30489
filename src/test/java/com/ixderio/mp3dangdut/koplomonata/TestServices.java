/*
 * Acts for the system in tests: the constructor creates one AudioService and one AudioCacheService
 * and registers their binders against the exact intents the screens bind with. deliver() then
 * drains Robolectric's started-service queue, calling onStartCommand on the matching instance and
 * idling loopers between commands. Screens must be built after a TestServices exists, or their
 * bindService calls find no binder.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: Robolectric binds and starts no real service by itself. This creates the app's AudioService and
 * AudioCacheService, hands their binders to the screens' bindService calls, and delivers started intents to the
 * service they name, as the system would.
 */
final class TestServices {

    /**
     * Prefix of the AudioService action strings; START and PLAY are appended to form the intents
     * the screens bind with.
     */
    static final String AUDIO = "com.ixderio.mp3dangdut.koplomonata.audio.action.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once: the binder handed out and the instance that receives commands are the same
     * object, so tests asserting on it see screen-driven playback.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Services of any other class, created lazily by other() and kept so repeated intents reach
     * one instance.
     */
    private final Map<String, Service> others = new HashMap<String, Service>();

    TestServices() {
        final ShadowApplication shadow = shadowOf(this.app);
        final ComponentName audioName = new ComponentName(this.app, AudioService.class);
        // Registrations are matched by intent, so each action the screens bind with needs its own
        // entry; both return the same binder and component.
        for (final String action : new String[] {"START", "PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(AUDIO + action, null, this.app, AudioService.class), audioName,
                    this.audio.onBind(null));
        }
        // The cache service is bound with a plain component intent that has no action.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(this.app, AudioCacheService.class),
                new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
    }

    /** Runs every intent the app started on its service, and the main looper, until none is left. */
    void deliver() {
        // Idling first lets posted work, such as a click handler's startService call, run before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            // Robolectric also lists bound intents as started; the two that only bind are no commands.
            if (intent.filterEquals(new Intent(AUDIO + "START", null, this.app, AudioService.class))
                    || intent.filterEquals(new Intent(this.app, AudioCacheService.class))) {
                continue;
            }
            final String name = intent.getComponent().getClassName();
            // Classes other than the two known services go to other(), which builds them on
            // demand.
            final Service service = name.equals(AudioService.class.getName()) ? this.audio
                    : name.equals(AudioCacheService.class.getName()) ? this.cache : other(name);
            // Every command gets flags 0 and start id 1, and the service's return value is not
            // checked.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // onHandleIntent runs on the service's own looper: wait until it is done.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // A command can post main-thread work or start further services, which the next turn
            // of the loop picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The service of that class that deliver() uses, created on first use. */
    @SuppressWarnings("unchecked")
    Service other(final String name) {
        Service service = this.others.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (final ClassNotFoundException e) {
                // A class name that does not resolve is rethrown unchecked, failing the test.
                throw new IllegalStateException(e);
            }
            this.others.put(name, service);
        }
        return service;
    }
}
