/*
 * Batches JSON event strings and sends them to the server in one trackEvents call, about nine
 * seconds after the report that starts a batch. report queues the message and schedules a send on
 * one shared thread only if no task is waiting yet. The task joins all queued messages into a JSON
 * array, clears the queue and sends it; failures are logged, and most are passed to
 * Helper.reportError.
 */
package com.zaltatro.utils;

import android.text.TextUtils;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.KException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class VkStatsReporter {
    public static ScheduledExecutorService executor;
    /**
     * Synchronized list; the send task holds its lock while joining and clearing, so no message is
     * added between the two and lost.
     */
    public static final List<String> messages_to_refresh = Collections.synchronizedList(new LinkedList<String>());

    public static void report(String json) {
        messages_to_refresh.add(json);
        // Lazy creation under the class lock, so reports on several threads still share one
        // executor.
        synchronized (VkStatsReporter.class) {
            if (executor == null) {
                executor = Executors.newScheduledThreadPool(1);
            }
        }
        if (!((ScheduledThreadPoolExecutor) executor).getQueue().isEmpty()) return;
        executor.schedule(() -> {
            // When there is no session, the messages stay queued for the task scheduled by a later
            // report.
            if (messages_to_refresh.isEmpty() || KApplication.session == null)
                return;
            String events;
            synchronized (messages_to_refresh) {
                events = "[" + TextUtils.join(",", messages_to_refresh) + "]";
                messages_to_refresh.clear();
            }
            try {
                KApplication.session.api.trackEvents(events);
            } catch (Throwable e) {
                e.printStackTrace();
                if (!Helper.isNoiseException(e)) {
                    if (e instanceof KException) {
                        int code = ((KException) e).error_code;
                        // Noise exceptions and KException codes 3610 and 5 are not reported.
                        if (code == 3610 || code == 5) {
                            return;
                        }
                    }
                    Helper.reportError(e, Api.getSteps());
                }
            }
        }, 9, TimeUnit.SECONDS);
    }

}
