/*
 * Thin adapter over a java.util.logging logger: debug maps to FINE, warn to WARNING and error to
 * SEVERE, and isDebugEnabled reports whether FINE records would be logged.
 */
package com.allavan.system.logging;

import java.util.logging.Level;

public class Logger {
    private java.util.logging.Logger logger;

    public Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(Throwable e) {
        // The throwable's own message becomes the record message, which may be null.
        logger.log(Level.WARNING, e.getMessage(), e);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
