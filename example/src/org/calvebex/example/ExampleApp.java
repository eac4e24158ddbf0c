/*
 * Application subclass whose onCreate only logs to stderr after the framework's own setup.
 */
package org.calvebex.example;

import android.app.Application;

/** The example app's Application. */
public class ExampleApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        System.err.println("[example] application created");
    }
}
