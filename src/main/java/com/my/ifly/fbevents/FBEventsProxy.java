package com.my.ifly.fbevents;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public class FBEventsProxy
{
    /** Starts the Facebook SDK's app-event logging for the app. */
    public static void Init(Context context)
    {
        AppEventsLogger.activateApp((Application) context.getApplicationContext());
    }
}
