// Stand-in for Google Analytics' logger (play-services-analytics); the level is not used.
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    class LogLevel {
        public static final int INFO = 1;
    }
}
