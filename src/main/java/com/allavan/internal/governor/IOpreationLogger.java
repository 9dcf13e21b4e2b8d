/*
 * Receives operation log entries as a type and a message.
 */
package com.allavan.internal.governor;

/**
 * 操作日志
 */
public interface IOpreationLogger {
    void log(String type, String message);
}
