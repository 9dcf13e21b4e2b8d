/*
 * Returns a new Logger wrapper on each call, around the java.util.logging logger named by the
 * class.
 */
package com.allavan.runtime.core;

import com.allavan.system.logging.Logger;

public class TraceLoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
