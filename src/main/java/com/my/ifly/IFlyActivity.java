/*
 * Launches the main StartActivity once the app's main expansion (OBB) file is present and
 * readable, and downloads it first when it is missing. onCreate picks a path from a resource flag,
 * the file's presence and read/write probes. Storage permission goes through an explanation
 * dialog, and the result reaches one pending callback held in mRequestPermissionsCallback. A
 * download creates the client stub, which onStart/onStop connect and disconnect. Once connected,
 * onServiceConnected stores mRemoteService for the buttons, and the service sends state and
 * progress back through the IDownloaderClient methods to drive the UI until STATE_COMPLETED.
 */
package com.my.ifly;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.ifly.fbevents.FBEventsProxy;
import com.my.ifly.obb.ObbDownloaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IFlyActivity extends Activity implements IDownloaderClient
{
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult acts
     * only on results carrying this value and ignores other codes.
     */
    private final static int START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE = 98453;

    /**
     * Proxy to the download service, set only in onServiceConnected; the pause and cellular
     * buttons call it, so they rely on the connection having been made.
     */
    private IDownloaderService mRemoteService;
    /**
     * Created only in initDownloader; stays null on every path that needs no download, which is
     * what onStart and onStop test.
     */
    private IStub mDownloaderClientStub;

    private TextView mStatusText;
    private ProgressBar mProgressBar;
    private View mCellMessage;

    private Button mPauseButton;

    /**
     * Mirrors the pause button's label: true means the button offers Resume. Kept in step only
     * through setButtonPausedState.
     */
    private boolean mStatePaused;

    /**
     * The one pending permission callback; callRequestPermissionsCallback clears it before
     * invoking it.
     */
    private IRequestPermissionsCallback mRequestPermissionsCallback;
    /**
     * Allows exactly one re-ask after the first denial; it is never set back to true, so a second
     * denial in the same activity instance ends the request.
     */
    private boolean mIsFirstPermissionRequest = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ifly);

        // Runs before the OBB branch, so it happens on every launch path.
        FBEventsProxy.Init(getApplicationContext());

        // When the flag is false, initUi is skipped and the view fields stay null; only the else
        // branch reaches code that touches them.
        boolean enableObbFile = getResources().getBoolean(R.bool.enableObbPackFile);
        if (!enableObbFile) // don't support OBB
        {
            startMainActivity();
        }
        else
        {
            initUi();

            l("create...");

            // A missing file and an unresolvable OBB path (getObbFile returning null) both count
            // as no file here.
            if (!hasObbFile()) // no OBB file, check downloader ability
            {
                l("no obb, try download...");
                // The write probe creates and then deletes an empty file. That only happens when
                // no file exists yet, so no existing data is touched.
                if (canWriteObb())
                {
                    initDownloader();
                }
                else
                {
                    l("can't write OBB file,request permissions...");
                    requestWritePermissions(new IRequestPermissionsCallback()
                    {
                        @Override
                        public void OnRequestCompleted(boolean granted)
                        {
                            if (granted)
                            {
                                l("got write permissions, start downloaded");
                                initDownloader();
                                // onStart may have run before the grant, so the new stub is
                                // connected here.
                                mDownloaderClientStub.connect(IFlyActivity.this);
                            }
                            else
                            {
                                l("can't get write permissions, finish");
                                // Denial ends the activity without starting StartActivity.
                                finish();
                            }
                        }
                    });
                }
            }
            else // has OBB, so start Unity activity if possible
            {
                l("has obb, start unity...");
                // Presence alone is not enough: the file must open and yield at least one byte, so
                // an empty file also leads to the permission request.
                if (canReadObb())
                {
                    l("can read obb, start");
                    startMainActivity();
                }
                else
                {
                    l("can't read obb, request permissions");
                    requestWritePermissions(new IRequestPermissionsCallback()
                    {
                        @Override
                        public void OnRequestCompleted(boolean granted)
                        {
                            if (granted)
                            {
                                l("got permissions, start unity");
                                startMainActivity();
                            }
                            else
                            {
                                l("can't get write permissions, finish");
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        // The stub exists only after initDownloader(), so when no download is needed this does
        // nothing. A stub made after a late permission grant is connected where it is made;
        // connecting a bound stub again does nothing.
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (null != mDownloaderClientStub)
        {
            // Pairs with the connect in onStart so the activity stops receiving service messages
            // while stopped.
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Keeps mStatePaused and the button label together; the label shows the action a press will
     * take, so paused shows Resume.
     */
    private void setButtonPausedState(boolean paused)
    {
        mStatePaused = paused;
        mPauseButton.setText(paused ? R.string.btn_resume : R.string.btn_pause);
    }

    /**
     * This activity is not finished here, so it stays on the back stack below StartActivity.
     */
    private void startMainActivity()
    {
        Intent startIntent = new Intent(IFlyActivity.this, StartActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(startIntent);
    }

    /**
     * Stores the callback first, because the answer may come later through
     * onRequestPermissionsResult rather than right here. When permission is already granted it
     * reports true at once. Otherwise a non-cancelable dialog explains the need: OK starts the
     * system request, and Cancel finishes the activity without calling the callback.
     */
    private void requestWritePermissions(IRequestPermissionsCallback callback)
    {
        mRequestPermissionsCallback = callback;
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //checkSelfPermission方法的参数一个是上下文，一个是我们需要申请的权限名，返回两个结果
        // 一个是PERMISSION_GRANTED(已授权),
        // 一个是PERMISSION_DENIED(未授权)
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.write_permission_explain_title))
                .setMessage(getString(R.string.write_permission_explain_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.write_permission_explain_btn_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    { //用户点击授权，请求权限
                        ActivityCompat.requestPermissions(IFlyActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton(getString(R.string.write_permission_explain_btn_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }
        else
        {
            callRequestPermissionsCallback(true);
        }
    }

    /**
     * Reads and clears the field before invoking, so a callback that starts a new request sets a
     * fresh callback that is not wiped afterwards.
     */
    private void callRequestPermissionsCallback(boolean granted)
    {
        IRequestPermissionsCallback callback = mRequestPermissionsCallback;
        mRequestPermissionsCallback = null;
        callback.OnRequestCompleted(granted);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        switch (requestCode)
        {
            case START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    callRequestPermissionsCallback(true);
                }
                else
                {
                    if (mIsFirstPermissionRequest) // 第一次被拒绝授权，请求再次授权
                    {
                        mIsFirstPermissionRequest = false;
                        // Re-asks with the same pending callback; if permission was granted in
                        // between, requestWritePermissions reports true straight away.
                        requestWritePermissions(mRequestPermissionsCallback);
                    }
                    else
                    {
                        callRequestPermissionsCallback(false);
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Reached from onDownloadStateChanged on STATE_COMPLETED. When the finished file cannot be
     * read, it hides all download views before asking for storage permission, so only the dialog
     * remains.
     */
    private void onDownloadFileCompleted()
    {
        if (canReadObb())
        {
            startMainActivity();
        }
        else
        {
            mCellMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mStatusText.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);

            requestWritePermissions(new IRequestPermissionsCallback()
            {
                @Override
                public void OnRequestCompleted(boolean granted)
                {
                    if (granted)
                    {
                        startMainActivity();
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Builds the path the expansion library uses for the main file: with versionCode 12 and
     * package com.my.ifly the name is "main.12.com.my.ifly.obb". Returns null if the OBB directory
     * does not exist or the package lookup fails; callers treat null as no file and no access.
     */
    private File getObbFile()
    {
        File obbDir = getObbDir();
        if (obbDir.exists())
        {
            String packageName = getPackageName();
            try
            {
                int versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
                return new File(obbDir, "main." + versionCode + "." + packageName + ".obb");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    private boolean hasObbFile()
    {
        File filePath = getObbFile();
        return filePath != null && filePath.exists();
    }

    /**
     * Opens the file and reads one byte. read() returns -1 for an empty file, so a zero-length
     * file reports false, as does any open or read error.
     */
    private boolean canReadObb()
    {
        File filePath = getObbFile();
        if (filePath == null)
        { return false; }

        try
        {
            FileInputStream fis = new FileInputStream(filePath);
            int b = fis.read();
            fis.close();

            // b == -1 表示未读取到
            return b != -1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tests write access without changing an existing file. Opening in append mode creates the
     * file if absent and leaves current content alone; the file is then deleted and true is
     * returned. Any IOException on open or close gives false.
     */
    private boolean canWriteObb()
    {
        File filePath = getObbFile();
        if (filePath == null)
        { return false; }

        try
        {
            // 尝试以追加的方式打开文件，当文件不存在时会创建文件。当文件以存在时不会破坏原有文件
            FileOutputStream fio = new FileOutputStream(filePath, true);
            fio.close();

            try
            {
                // Removes the empty file the probe just created so hasObbFile does not later see a
                // zero-length file as present.
                filePath.delete();
            }
            catch (Exception e)
            {
                // 删除失败没有任何关系
                l("can't delete " + e.getMessage());
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * initUi must already have run, since this shows views and sets the button state through
     * fields it fills.
     */
    private void initDownloader()
    {
        l("try start download...");

        // The stub is created before the service is started; the connect from onStart or from the
        // permission callback then binds it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);

        mProgressBar.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);
        mStatusText.setVisibility(View.VISIBLE);

        // A new download starts unpaused, so the button offers Pause.
        setButtonPausedState(false);

        tryStartDownload();
    }

    private void initUi()
    {
        mPauseButton = findViewById(R.id.obbDownloaderPauseButton);
        mStatusText = findViewById(R.id.obbDownloaderStatus);
        mProgressBar = findViewById(R.id.obbDownloaderProgress);

        mCellMessage = findViewById(R.id.obbDownloaderCellInfo);

        Button wifiButton = findViewById(R.id.obbDownloaderBtnWifi);
        Button cellButton = findViewById(R.id.obbDownloaderBtnCell);

        // Max 100 is only a starting value; onDownloadProgress replaces it with a scaled byte
        // total.
        mStatusText.setText("");
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        // Download views start hidden and appear only when initDownloader runs, so the plain
        // launch paths show none of them.
        mCellMessage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mStatusText.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.GONE);

        assert wifiButton != null;
        wifiButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        assert cellButton != null;
        cellButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The cell message only becomes visible through onDownloadStateChanged, which
                // arrives after onServiceConnected has set mRemoteService.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Sends the opposite of the current state to the service, then flips the label.
                // Later state callbacks set it again from the service's real state.
                if (mStatePaused)
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });
    }

    private void tryStartDownload()
    {
        try
        {
            // Build an Intent to start this activity from the Notification
            Intent launchIntent = getIntent();
            // Rebuilds the launch intent with the same action and categories so the download
            // notification reopens this activity. CLEAR_TOP reuses an instance already on the
            // stack rather than stacking a new one.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity from Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ObbDownloaderService.class);
            l("startResult=" + startResult);
            // In the expansion downloader library, 0 means no download is required because the
            // expected files are already there, so the main activity starts at once. Any other
            // result means the service was started and progress will arrive through the client
            // callbacks.
            if (startResult == 0)
            {
                l("start unity");
                startMainActivity();
            }
            else
            {
                l("wait for download");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On a failed package lookup, the error is only logged; the download views stay
            // visible with no state update.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers this client's messenger with the service; without it the service has nowhere
        // to send state and progress.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // May be null for a state with no string; the status text is then left as it was.
        String status = getStateDescription(newState);
        l("download state changed to: " + status + "(" + newState + ")");
        boolean paused;
        boolean indeterminate;
        boolean showCellMessage = false;

        // Each state sets the pause label and whether the bar is indeterminate. Connecting,
        // fetching the URL and idle show an indeterminate bar; failures and pauses show a paused
        // button. The four Wi-Fi and cellular-permission states also show the cell message, so the
        // user can switch to mobile data or open Wi-Fi settings.
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // Returns before touching the UI, because completion either launches StartActivity
                // or hides the views and asks for permission.
                onDownloadFileCompleted();
                return;
            default:
                // An unknown state is shown as paused with an indeterminate bar.
                paused = true;
                indeterminate = true;
                break;
        }

        int newVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        // The visibility is only set when it actually changes.
        if (mCellMessage.getVisibility() != newVisibility)
        {
            mCellMessage.setVisibility(newVisibility);
        }

        setButtonPausedState(paused);

        if (status != null)
        {
            mStatusText.setText(status);
        }

        mProgressBar.setIndeterminate(indeterminate);
    }

    /**
     * Maps a downloader state to its string resource and returns null for unlisted states. The
     * three Wi-Fi-disabled or need-Wi-Fi states share one string, and the need-cellular-permission
     * state uses the Wi-Fi-unavailable string.
     */
    private String getStateDescription(int state)
    {
        String stringResult = null;
        switch (state)
        {
            case IDownloaderClient.STATE_IDLE:
                stringResult = getResources().getString(R.string.state_idle);
                break;
            case IDownloaderClient.STATE_CONNECTING:
                stringResult = getResources().getString(R.string.state_connecting);
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
                stringResult = getResources().getString(R.string.state_fetching_url);
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                stringResult = getResources().getString(R.string.state_downloading);
                break;
            case IDownloaderClient.STATE_COMPLETED:
                stringResult = getResources().getString(R.string.state_completed);
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                stringResult = getResources().getString(R.string.state_failed_cancelled);
                break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                stringResult = getResources().getString(R.string.state_failed_fetching_url);
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                stringResult = getResources().getString(R.string.state_failed_unlicensed);
                break;
            case IDownloaderClient.STATE_FAILED:
                stringResult = getResources().getString(R.string.state_failed);
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                stringResult = getResources().getString(R.string.state_paused_by_request);
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                stringResult = getResources().getString(R.string.state_paused_roaming);
                break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                stringResult = getResources().getString(R.string.state_paused_sdcard_unavailable);
                break;


            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                stringResult = getResources().getString(R.string.state_paused_network_unavailable);
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                stringResult = getResources().getString(R.string.state_paused_wifi_disabled);
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                stringResult = getResources().getString(R.string.state_paused_wifi_unavailable);
                break;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                stringResult = getResources().getString(R.string.state_failed_sdcard_full);
                break;

        }
        return stringResult;
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Both byte counts are shifted right by 8 (divided by 256) so they fit the bar's int
        // range: totals below 2^39 bytes stay positive. With 1,048,576 total and 524,288 done, max
        // becomes 4096 and progress 2048.
        mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Percent is computed on the unshifted longs: 524,288 * 100 / 1,048,576 = 50, shown as
        // "50%". The multiply comes before the divide so integer division does not round to 0.
        mStatusText.setText(getString(R.string.obb_downloader_download, Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%"));
    }

    /**
     * Debug log under the fixed tag "HAWK START", used to trace which launch path was taken.
     */
    private void l(String msg)
    {
        Log.d("HAWK START", msg);
    }

    /**
     * Receives the final outcome of one permission request: true when write access is granted,
     * false after the retry is denied.
     */
    private interface IRequestPermissionsCallback
    {
        public void OnRequestCompleted(boolean granted);
    }
}
