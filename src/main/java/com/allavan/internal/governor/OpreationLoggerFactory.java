/*
 * Hands out one shared operation logger that writes each entry as "[type] message" at INFO level
 * to java.util.logging.
 */
package com.allavan.internal.governor;

import java.util.logging.Logger;

public class OpreationLoggerFactory {
    /**
     * Named after the IOpreationLogger interface; tests attach a handler to this name to capture
     * entries.
     */
    private static final Logger logger = Logger.getLogger(IOpreationLogger.class.getName());

    private static final IOpreationLogger opreationLogger = new IOpreationLogger() {
        public void log(String type, String message) {
            logger.info("[" + type + "] " + message);
        }
    };

    public static IOpreationLogger getLogger() {
        return opreationLogger;
    }
}
