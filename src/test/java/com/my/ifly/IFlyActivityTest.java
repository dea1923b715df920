/*
 * Robolectric tests that drive IFlyActivity through its launch paths and its download screen,
 * checking which activity or service it starts and what the screen shows. Each test gets a fresh
 * external volume. launch() creates an ObbDownloaderService and registers its binder, so the
 * activity's bind reaches it, and then sets up the activity. The other helpers play Android's
 * part: startRequestedService feeds the activity's start request into the service, and
 * answerPermission returns a permission result. Activity and service talk through Messenger
 * handlers on the main looper, so a reply is seen only after idle(). The stub service ends every
 * start or continue in STATE_FAILED_UNLICENSED, so that is the final screen in tests that run it.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.my.ifly.obb.ObbDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class IFlyActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private File volume;
    /**
     * Replaced by each launch(). startRequestedService and the flag check in the cellular test
     * work on the latest one.
     */
    private ServiceController<ObbDownloaderService> service;
    private IFlyActivity activity;

    @Before
    public void setUp()
    {
        // getObbDir() needs external storage; a folder's name is reused within a run.
        volume = ShadowEnvironment.addExternalDir("sd" + System.nanoTime());
    }

    // ---- the host's part and the set-ups

    private File obb()
    {
        // Matches the name the stub marshaller checks, main.<versionCode>.<package>.obb, when the
        // installed version code is 1.
        return new File(app.getObbDir(), "main.1.com.my.ifly.obb");
    }

    /**
     * The tests use 16 bytes as a readable OBB and 0 bytes as an unreadable one. Either way the
     * file exists, which is all startDownloadServiceIfRequired checks.
     */
    private void writeObb(int size) throws IOException
    {
        FileOutputStream out = new FileOutputStream(obb());
        out.write(new byte[size]);
        out.close();
    }

    private void idle()
    {
        // Runs the queued main-looper work. This is where both Messengers' handlers deliver
        // requests and state replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches as Android does, with the activity's bind reaching a created service. */
    private void launch()
    {
        // Created but not started: onStartCommand runs only when startRequestedService passes on
        // the intent the activity asked for.
        service = Robolectric.buildService(ObbDownloaderService.class).create();
        // Without this the activity's bindService would not connect to this service's Messenger,
        // and no request or state could pass between them.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ObbDownloaderService.class), service.get().onBind(null));
        // setup() takes the activity through create, start and resume, so whatever it decides at
        // launch has already happened when this returns.
        activity = Robolectric.buildActivity(IFlyActivity.class).setup().get();
    }

    /** Android starts the service that the activity asked for. */
    private void startRequestedService()
    {
        // Takes the next start request off the queue. Asserting its component shows the activity
        // asked for ObbDownloaderService and not some other service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        // Runs the stub's onStartCommand with the activity's intent. This keeps the notification's
        // PendingIntent and sets STATE_FAILED_UNLICENSED, and idle() delivers that state to every
        // registered client.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    private String startedActivity()
    {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Gives the class name for an explicit intent, or the action for an implicit one such as
        // Settings.ACTION_WIFI_SETTINGS. It gives null when nothing was started. Each call
        // consumes the intent it returns.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private void clickDialog(int which)
    {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the click's follow-up work run, such as a permission request or a finish.
        idle();
    }

    /** Answers the permission request as Android does, with a result to the activity. */
    private void answerPermission(int result)
    {
        // Fails unless the activity actually asked, and asked first for write access.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The request was started as an activity. Replaying a result for that same intent carries
        // its request code back, and the extras hold the names and grant results that Activity
        // passes on to the permission callback.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    private void assertScreen(int status, int button)
    {
        // Compares against the resource strings, so the check holds whatever the text says.
        assertEquals(app.getString(status), ((TextView) activity.findViewById(R.id.obbDownloaderStatus)).getText().toString());
        assertEquals(app.getString(button), ((Button) activity.findViewById(R.id.obbDownloaderPauseButton)).getText().toString());
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    // ---- launch

    @Test
    public void readableObbStartsTheGame() throws IOException
    {
        writeObb(16);
        launch();
        assertEquals(StartActivity.class.getName(), startedActivity());
    }

    /**
     * Only enableObbPackFile reads false. Every other resource keeps its real value.
     */
    @Test
    @Config(shadows = ObbSwitchedOff.class)
    public void obbSwitchedOffStartsTheGameAtOnce()
    {
        launch();
        assertEquals(StartActivity.class.getName(), startedActivity());
        // With the switch off, no downloader start may be asked for at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreadableObbAsksPermissionThenStartsTheGame() throws IOException
    {
        writeObb(0);
        launch();
        // The zero-length file is present but counts as unreadable, so a dialog comes first and
        // its positive button leads to the permission request.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(StartActivity.class.getName(), startedActivity());
    }

    @Test
    public void permissionDeniedTwiceOrCancelledFinishes() throws IOException
    {
        writeObb(0);
        launch();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // One denial keeps the activity open and shows the dialog again. Only the second denial
        // finishes it.
        assertFalse(activity.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        // A fresh activity, this time with the dialog cancelled.
        launch();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Null also shows that no permission request started, since that request is itself a
        // started activity.
        assertEquals(null, startedActivity());
    }

    // ---- the download screen

    @Test
    public void noObbShowsTheDownloadScreenAndTheServiceState()
    {
        launch();
        // With no OBB file the progress bar and pause button show at once. The cellular message
        // stays hidden until a state calls for it.
        assertEquals(View.VISIBLE, visibility(R.id.obbDownloaderProgress));
        assertEquals(View.VISIBLE, visibility(R.id.obbDownloaderPauseButton));
        assertEquals(View.GONE, visibility(R.id.obbDownloaderCellInfo));
        startRequestedService();
        assertScreen(R.string.state_failed_unlicensed, R.string.btn_resume);
    }

    @Test
    public void noWriteAccessAsksPermissionThenShowsTheServiceState() throws IOException
    {
        // The JVM runs as root: a plain file where the OBB folder's parent should be blocks writes.
        new File(volume, "Android").createNewFile();
        launch();
        // The pause button stays hidden while write permission is being asked for, and shows once
        // it is granted.
        assertEquals(View.GONE, visibility(R.id.obbDownloaderPauseButton));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, visibility(R.id.obbDownloaderPauseButton));
        startRequestedService();
        assertScreen(R.string.state_failed_unlicensed, R.string.btn_resume);
    }

    @Test
    public void statesSetTextLabelCellMessageAndBar()
    {
        launch();
        ProgressBar bar = activity.findViewById(R.id.obbDownloaderProgress);

        activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
        assertScreen(R.string.state_connecting, R.string.btn_pause);
        // Connecting has no byte counts, so the bar spins. Paused states give it a fixed value
        // again.
        assertTrue(bar.isIndeterminate());

        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_WIFI);
        assertScreen(R.string.state_paused_wifi_disabled, R.string.btn_resume);
        assertEquals(View.VISIBLE, visibility(R.id.obbDownloaderCellInfo));
        assertFalse(bar.isIndeterminate());

        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertScreen(R.string.state_downloading, R.string.btn_pause);
        assertEquals(View.GONE, visibility(R.id.obbDownloaderCellInfo));

        // A state with no text keeps the last one.
        activity.onDownloadStateChanged(-1);
        // An unknown state still sets the button to resume and makes the bar spin. Only the status
        // text is kept.
        assertScreen(R.string.state_downloading, R.string.btn_resume);
        assertTrue(bar.isIndeterminate());
    }

    @Test
    public void progressSetsTheBarAndPercent()
    {
        launch();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // 3 GiB, which is above Integer.MAX_VALUE.
        progress.mOverallTotal = 3221225472L;
        progress.mOverallProgress = 805306368L;
        activity.onDownloadProgress(progress);
        ProgressBar bar = activity.findViewById(R.id.obbDownloaderProgress);
        // Both values are the byte counts divided by 256: 3221225472/256 = 12582912 and
        // 805306368/256 = 3145728. This keeps a 3 GiB total within ProgressBar's int range. The
        // percent is 805306368*100/3221225472 = 25.
        assertEquals(12582912, bar.getMax());
        assertEquals(3145728, bar.getProgress());
        assertEquals(app.getString(R.string.obb_downloader_download, "25%"),
            ((TextView) activity.findViewById(R.id.obbDownloaderStatus)).getText().toString());
    }

    @Test
    public void pauseButtonAsksTheServiceAndFlipsItsLabel()
    {
        launch();
        startRequestedService();
        View pause = activity.findViewById(R.id.obbDownloaderPauseButton);

        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        pause.performClick();
        // The label flips as soon as the button is clicked, before the service answers. The status
        // still shows the old state.
        assertScreen(R.string.state_downloading, R.string.btn_resume);
        idle();
        // idle() delivered the pause request, and the stub service answered with
        // STATE_PAUSED_BY_REQUEST.
        assertScreen(R.string.state_paused_by_request, R.string.btn_resume);

        pause.performClick();
        assertScreen(R.string.state_paused_by_request, R.string.btn_pause);
        idle();
        // The continue request ends in the stub's refusal, which sets the label back to resume.
        assertScreen(R.string.state_failed_unlicensed, R.string.btn_resume);
    }

    @Test
    public void cellularMessageResumesOverCellularOrOpensWifiSettings()
    {
        launch();
        startRequestedService();

        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        activity.findViewById(R.id.obbDownloaderBtnWifi).performClick();
        // WIFI settings are opened by action, so startedActivity gives the action string.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity());

        activity.findViewById(R.id.obbDownloaderBtnCell).performClick();
        // The message hides at once. The flag and continue requests reach the service only after
        // idle().
        assertEquals(View.GONE, visibility(R.id.obbDownloaderCellInfo));
        idle();
        // Reads the service's private field, as the service reports flags to no one.
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(service.get(), "mFlags"));
        assertScreen(R.string.state_failed_unlicensed, R.string.btn_resume);
    }

    @Test
    public void completedStartsTheGameOrAsksPermissionToRead() throws IOException
    {
        launch();
        // The OBB is written after launch, so the download screen is up when the completed state
        // arrives.
        writeObb(16);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(StartActivity.class.getName(), startedActivity());

        // Without the delete, the 16-byte file would make the second launch start the game
        // straight away.
        obb().delete();
        launch();
        writeObb(0);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // A completed download whose file is unreadable starts nothing, hides the progress bar and
        // pause button, and asks for permission with a dialog.
        assertEquals(null, startedActivity());
        assertEquals(View.GONE, visibility(R.id.obbDownloaderProgress));
        assertEquals(View.GONE, visibility(R.id.obbDownloaderPauseButton));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationReopensTheLauncher()
    {
        launch();
        startRequestedService();
        // The first notification is the one the service posted when startRequestedService set its
        // state.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // This is the PendingIntent the activity passed in its start request, and the service kept
        // it from onStartCommand.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IFlyActivity.class.getName(), reopen.getComponent().getClassName());
    }

    /** Android's resources as a build with the OBB switch off gives them. */
    @Implements(Resources.class)
    public static class ObbSwitchedOff extends ShadowResources
    {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id)
        {
            // The short-circuit means the real value is read only for other ids. That read goes
            // through the reflector so it reaches Resources itself and not this shadow again.
            return id != R.bool.enableObbPackFile && reflector(ResourcesReflector.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector
    {
        @Direct
        boolean getBoolean(int id);
    }
}
