package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;

/**
 * Runs the Worker actions a screen waits for (first load, chosen country, pairing) on its own
 * background thread, apart from the JobService queue.
 */
public class WorkService extends JobService {
    public static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, WorkService.class));
    }
}
