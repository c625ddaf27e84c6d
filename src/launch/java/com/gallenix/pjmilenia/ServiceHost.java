package com.gallenix.pjmilenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of starting services, which Robolectric records but does not run: each
 * recorded start intent is handed to its service, created on first use, until none are pending.
 * An IntentService is waited for until it has handled the intent, and destroyed once it stops
 * itself with its last start id, as Android does.
 */
final class ServiceHost {
    /**
     * Keyed by class name: one instance per service class, as on Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start ids grow across all services and are never reset, so every delivery has its own id.
     */
    private int startId;

    ServiceHost() {
        // BOUND is static; leftover records from an earlier host would otherwise swallow this
        // host's starts.
        BindRecorder.BOUND.clear();
    }

    /**
     * Delivers every pending start intent, including those the services start themselves, and
     * none of the binds that Robolectric records among them.
     */
    void deliverStarted() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // remove takes out one matching record, so two binds leave out two starts.
            if (!BindRecorder.BOUND.remove(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        // Runs what the started services posted to the main thread.
        idleMain();
    }

    /** The running instance of a service class, created when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    /**
     * Creates the service and makes its binder the answer to the app's bindService calls, which
     * Robolectric would otherwise answer with none.
     */
    void bindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created at once and kept in running, so its binder exists before the
        // activity binds.
        Service service = service(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    /** Destroys a running service, so that the next start creates a new one. */
    void destroy(Class<? extends Service> serviceClass) {
        // The service must be running; remove returns null for one that is not.
        running.remove(serviceClass.getName()).destroy();
        idleMain();
    }

    /** Destroys every running service, so that none of them hears the next test's broadcasts. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                // Only onCreate runs here; deliver hands the intents over with onStartCommand.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    private void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = controller(className).get();
        int id = ++startId;
        // Flags 0: neither a redelivery nor a retry.
        service.onStartCommand(intent, 0, id);
        idleMain();
        // An IntentService works on its own thread and calls stopSelf with the id of its last
        // start when done; the main thread is idled meanwhile, so what the worker posts there
        // runs. After 20 seconds the delivery fails.
        if (service instanceof IntentService) {
            long deadline = System.currentTimeMillis() + 20000;
            while (shadowOf(service).getStopSelfId() != id) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError(className + " did not finish " + intent);
                }
                idleMain();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            idleMain();
            // Destroyed and dropped, so the next start creates a new instance, as Android does
            // once an IntentService stops.
            running.remove(className).destroy();
        }
    }

    static void idleMain() {
        // idle runs only messages due now, not those delayed into the future.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
