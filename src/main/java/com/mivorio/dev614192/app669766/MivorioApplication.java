package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources appResources;
    private RefWatcher sharedInstance;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files load.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = RefWatcher.DISABLED;
        // These statics are set once per process, from onCreate.
        appResources = getResources();
        appContext = getApplicationContext();

        // Reading the holders makes the singletons get created at startup.
        AppComponent component = AppComponent.Holder.INSTANCE;
        // Runs after the AppComponent holder read and before the AppModule one.
        AdManager.init();
        AppModule module = AppModule.Holder.INSTANCE;
    }
}
