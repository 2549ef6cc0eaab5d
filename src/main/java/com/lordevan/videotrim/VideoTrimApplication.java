/*
 * Keeps the process's Application in a static field, which getInstance returns as null until
 * onCreate runs, then starts the app-wide services: AppContext, Toaster's context, reporting, an
 * interstitial ad object and the encoding service.
 */
package com.lordevan.videotrim;

import android.app.Application;

import com.google.android.gms.ads.InterstitialAd;
import com.lordevan.video.AppContext;
import com.lordevan.videotrim.reporting.Bootstrap;
import com.lordevan.videotrim.service.EncodingService_;
import com.lordevan.videotrim.util.Toaster;

public class VideoTrimApplication extends Application {
    private static VideoTrimApplication instance;
    public InterstitialAd interstitialAd;

    public static VideoTrimApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
        Toaster.appContext = getApplicationContext();
        Bootstrap.start();
        interstitialAd = new InterstitialAd(this);
        EncodingService_.create(this).start();
    }
}
