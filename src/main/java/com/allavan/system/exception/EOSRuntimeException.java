/*
 * Unchecked exception carrying a code string next to its message; DataSourceCache throws it with a
 * code from ExceptionConstant.
 */
package com.allavan.system.exception;

public class EOSRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private String code;

    public EOSRuntimeException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
