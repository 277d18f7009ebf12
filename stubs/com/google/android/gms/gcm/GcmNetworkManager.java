// Stand-in for the GCM network manager (play-services-gcm is not served here). Like the device's
// scheduler it runs a scheduled task once its execution window opens: the task's service is
// created and its onRunTask runs on a worker thread. A pending task keeps its place against a new
// one with the same tag unless the new one asks to update it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<String, Runnable>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(final OneoffTask task) {
        Runnable current = pending.get(task.tag);
        if (current != null) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(current);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    pending.remove(task.tag);
                }
                runTask(task);
            }
        };
        pending.put(task.tag, run);
        handler.postDelayed(run, task.windowStartSeconds * 1000L);
    }

    private void runTask(final OneoffTask task) {
        final GcmTaskService service;
        try {
            service = task.service.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + task.service, e);
        }
        service.attach(context);
        service.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                service.onRunTask(new TaskParams(task.tag));
            }
        }, "GcmTask-" + task.tag).start();
    }
}
