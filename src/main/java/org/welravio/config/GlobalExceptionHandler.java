/*
 * Installs a process-wide default uncaught-exception handler once; register may be called many
 * times, from several threads.
 */
package org.welravio.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a thread leaves uncaught (the monitor and toast threads), then hands it to the
 * handler that was set before.
 */
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    private static volatile boolean registered = false;

    /**
     * Synchronized together with the flag, so two callers cannot both wrap the handler, which
     * would log each failure twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Captured before being replaced, so the new handler can chain to it; with none set, only
        // the log line is written.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            log.error("uncaught exception in thread {}", thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
        registered = true;
    }
}
