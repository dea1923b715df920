/*
 * Replacement for Google Play's APK-expansion downloader library, which no reachable registry
 * serves: starts the downloader service when the expansion file is missing, and gives the client
 * a stub that binds to the service and turns the service's messages into the client's callbacks.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Returns 0 when the main expansion file of the installed version is already in the OBB
     * folder; else starts the service, which shows its state in a notification that opens
     * notificationClient, and returns 1.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        if (new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb").exists())
        {
            return 0;
        }
        context.startService(new Intent(context, serviceClass).putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
        return 1;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub()
        {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }

            @Override
            public void connect(Context c)
            {
                // Binding twice is harmless: a bound stub stays bound.
                if (!mBound)
                {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c)
            {
                if (mBound)
                {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
