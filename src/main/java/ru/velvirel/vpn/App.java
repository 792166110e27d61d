/*
 * Application subclass that calls CrashStore.install once the process creates it.
 */
package ru.velvirel.vpn;

import android.app.Application;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashStore.install(this);
    }
}
