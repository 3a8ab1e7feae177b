// Stand-in for the Android support library's LocalBroadcastManager, written for this project.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Broadcasts within this process: receivers whose filter matches get the intent on the main looper. */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * Whenever the application context differs, this stub replaces the instance with a new one
     * that has no receivers; the library keeps a single instance for the whole process.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One per application: a new application (a new process) starts with no receivers.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Queues the intent for every matching receiver; returns whether any matched. */
    public boolean sendBroadcast(Intent intent) {
        final List<Registration> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(r);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // Receivers get a copy of the intent here, while the library hands them the very intent
        // that was sent.
        final Intent delivered = new Intent(intent);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : targets) {
                    if (!r.removed) {
                        r.receiver.onReceive(context, delivered);
                    }
                }
            }
        });
        return true;
    }
}
