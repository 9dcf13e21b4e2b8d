/*
 * Holds a single static ServerTypeAware whose JNDI prefix is fixed to "java:comp/env/";
 * getCurrentServerTypeAware returns that same instance on each call.
 */
package com.allavan.internal.system;

/**
 * 平台所在的应用服务器
 */
public class ServerTypeAwareManager {
    private static ServerTypeAware current = new ServerTypeAware("java:comp/env/");

    public static ServerTypeAware getCurrentServerTypeAware() {
        return current;
    }

    public static class ServerTypeAware {
        private String jndiPrefix;

        public ServerTypeAware(String jndiPrefix) {
            this.jndiPrefix = jndiPrefix;
        }

        public String getJNDIPrefix() {
            return jndiPrefix;
        }
    }
}
