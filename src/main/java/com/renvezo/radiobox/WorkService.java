package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the Worker actions a screen waits for (first load, chosen country, pairing) on the
 * JobService queue, so they run in the order they were started: the first load's discovery sets
 * the API domain before the token registration queued after it.
 */
public final class WorkService {
    public static void start(Context context, Intent intent) {
        JobService.enqueue(context, intent);
    }
}
