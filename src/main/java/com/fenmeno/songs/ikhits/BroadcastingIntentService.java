/*
 * Tracks each request from the moment it is queued until handle() returns, in a set guarded by the
 * set's own lock. onStartCommand adds the intent on the main thread, and onHandleIntent runs it on
 * the worker thread and then removes it. broadcast() sends only while the intent is still in the
 * set. onDestroy answers CANCELLED for whatever is left and clears the set, so a handle() still
 * running afterwards sees isCancelled true and its later broadcasts are dropped.
 */
package com.fenmeno.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The IntentService that FileDownloader and the cache file services share. Each answers a request
 * with the local broadcasts "com.fenmeno.songs.ikhits.[class name].broadcast.[name]", carrying the
 * request's extras, and answers CANCELLED for each request still unfinished when it is destroyed;
 * after that, nothing else is sent for it.
 */
public abstract class BroadcastingIntentService extends IntentService {
    /**
     * Intent does not override equals, so the set matches by identity and each queued request is
     * its own entry.
     */
    private final Set<Intent> unfinished = new HashSet<>();

    public BroadcastingIntentService(String name) {
        super(name);
    }

    /** Does the work of one request on the worker thread. */
    abstract void handle(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is not tracked, and onHandleIntent skips it.
        if (intent != null) {
            synchronized (unfinished) {
                unfinished.add(intent);
            }
        }
        // The intent is added before the superclass queues it, so the worker never finds a queued
        // request missing from the set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // An intent that onDestroy already cleared is skipped without running handle(), since it
        // has already been answered CANCELLED.
        if (intent != null && !isCancelled(intent)) {
            handle(intent);
            synchronized (unfinished) {
                // Removed only after handle() returns, so every broadcast made inside handle()
                // still finds the request in the set.
                unfinished.remove(intent);
            }
        }
    }

    /** True once the request was answered CANCELLED. */
    final boolean isCancelled(Intent request) {
        synchronized (unfinished) {
            return !unfinished.contains(request);
        }
    }

    /** Sends the broadcast of that name with the request's extras and the given ones, unless the request was cancelled. */
    final void broadcast(String name, Intent request, Bundle extras) {
        synchronized (unfinished) {
            // The check and the send happen under the same lock as onDestroy's clear, so no answer
            // can follow the CANCELLED one.
            if (unfinished.contains(request)) {
                Intent intent = new Intent("com.fenmeno.songs.ikhits." + getClass().getSimpleName() + ".broadcast." + name);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (request.getExtras() != null) {
                    intent.putExtras(request.getExtras());
                }
                // The given extras are added after the request's, so a key present in both takes
                // the given value.
                if (extras != null) {
                    intent.putExtras(extras);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /** For a service started with startForegroundService: shows that it works on the cache files. */
    final void startForeground() {
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        synchronized (unfinished) {
            // broadcast() takes the same lock again, which Java's reentrant locks allow. Every
            // request still in the set gets CANCELLED before the set is cleared.
            for (Intent request : unfinished) {
                broadcast("CANCELLED", request, null);
            }
            // Clearing makes isCancelled true for a handle() still running on the worker, which
            // ends FileDownloader's copy loop.
            unfinished.clear();
        }
        super.onDestroy();
    }
}
