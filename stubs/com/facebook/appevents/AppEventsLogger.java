/*
 * Stand-in for the Facebook SDK's app-event logger. Facebook's app events are an ad-measurement
 * service that needs the maker's app id and Facebook's servers, so nothing is sent here.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger
{
    public static void activateApp(Application application)
    {
        Log.d("AppEventsLogger", "app activated: " + application.getPackageName());
    }
}
