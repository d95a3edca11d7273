package com.renvezo.radiobox;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the Worker actions that enqueue hands it one after another on the service's own background
 * thread. The Worker is built in onCreate, on the main thread, because its constructor needs a
 * looper.
 */
public class JobService extends IntentService {
    private Worker worker;

    public JobService() {
        super("JobService");
    }

    public static void enqueue(Context context, Intent intent) {
        context.startService(intent.setClass(context, JobService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new Worker(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) worker.handleIntent(intent);
    }
}
