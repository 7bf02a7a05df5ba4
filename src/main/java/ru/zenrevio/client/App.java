package ru.zenrevio.client;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Initialises WorkManager on first use, in place of the startup provider that work-runtime's own
 * manifest would have merged.
 */
public class App extends Application implements Configuration.Provider {
    @Override public Configuration getWorkManagerConfiguration() { return new Configuration.Builder().build(); }
}
