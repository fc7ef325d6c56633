package com.renrofen.sholawatnabilengkap;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric, for the tests and the example: it runs every service
 * that the code starts, one instance a class as Android keeps it, binds AudioCacheService, and
 * idles the main looper so that broadcasts and AsyncTask results arrive while workers run.
 * It keeps every AudioCache broadcast it receives.
 */
class AndroidHost {
    static final String ACTION = "com.renrofen.sholawatnabilengkap.AudioCache.action.";
    static final String BROADCAST = "com.renrofen.sholawatnabilengkap.AudioCache.broadcast.";
    static final String EXTRA = "com.renrofen.sholawatnabilengkap.extra.";

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AndroidHost.this.broadcasts.add(intent);
        }
    };

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"LOADED", "SAVED", "ERROR", "CANCELLED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(this.receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives a test: this destroys the services, so that their receivers
     * and this host's leave it.
     */
    void close() {
        for (ServiceController<? extends Service> controller : this.services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(this.application).unregisterReceiver(this.receiver);
    }

    Intent intent(String action) {
        return new Intent(ACTION + action).setClass(this.application, AudioCacheService.class);
    }

    /**
     * Delivers a start intent to its service, created on its first start.
     */
    void start(Intent intent) throws ClassNotFoundException {
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = this.services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            this.services.put(className, controller);
        }
        controller.withIntent(intent).startCommand(0, ++this.startId);
    }

    AudioCacheService bind() throws ClassNotFoundException {
        Intent intent = this.intent("START");
        this.start(intent);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                this.services.get(AudioCacheService.class.getName()).get().onBind(intent);
        return binder.getService();
    }

    void destroy(Class<? extends Service> serviceClass) {
        this.services.remove(serviceClass.getName()).destroy();
    }

    /**
     * Starts what the code started and idles the main looper, 10 ms at a time, until the
     * condition holds; after 20 s it fails.
     */
    void runUntil(BooleanSupplier condition) throws Exception {
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round == 2000) {
                throw new AssertionError("timed out; received " + this.names());
            }
            for (Intent next; (next = shadowOf(this.application).getNextStartedService()) != null; ) {
                this.start(next);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    int count(String name) {
        int count = 0;
        for (Intent broadcast : this.broadcasts) {
            if (broadcast.getAction().equals(BROADCAST + name)) {
                count++;
            }
        }
        return count;
    }

    Intent last(String name) {
        for (int index = this.broadcasts.size() - 1; index >= 0; index--) {
            if (this.broadcasts.get(index).getAction().equals(BROADCAST + name)) {
                return this.broadcasts.get(index);
            }
        }
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : this.broadcasts) {
            names.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return names;
    }
}
