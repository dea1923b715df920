/*
 * Replacement for Google Play's APK-expansion downloader library, which no reachable registry
 * serves: the service that fetches the expansion file, reached through its Messenger. It must
 * first ask Google Play's licensing server for the file's address. That server can't be had
 * here, and its stand-in always refuses, so every start or continue ends in
 * STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;

    private final Set<Messenger> mClients = new HashSet<>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated(msg.replyTo);
                    break;
            }
        }
    });

    private PendingIntent mNotificationClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    @Override
    public void onCreate()
    {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mNotificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public void requestPauseDownload()
    {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload()
    {
        // The licensing server's stand-in: it always refuses the file's address.
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    @Override
    public void setDownloadFlags(int flags)
    {
        mFlags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        mClients.add(clientMessenger);
        sendState(clientMessenger);
    }

    /**
     * This stub reports only states and never sends DownloadProgressInfo, whereas the library's
     * service also sends download progress to its client.
     */
    private void setState(int state)
    {
        mState = state;
        for (Messenger client : mClients)
        {
            sendState(client);
        }
        // The notification shows the raw state number, where the library's notification shows each
        // state as text from its string resources.
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setContentText("Download state " + state)
            .setContentIntent(mNotificationClient)
            .build();
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    private void sendState(Messenger client)
    {
        try
        {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
