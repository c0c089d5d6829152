package com.rallerix.doktergratis;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader and knows the activity in front.
 */
public class CustomApp extends Application {

    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
