/*
 * Backs up and restores through the REST Drive service, using a Play services GoogleApiClient to
 * make the connection and pick the account. onConnected calls reloadList, which shows the progress
 * indicator and loads the file list on RestBackupLoadThread. Backup, restore and file actions each
 * run on their own thread. requestDownload passes a file to messageHandler as message 4, and
 * startDownload runs RestBackupDownloadTask. Account resolution uses request code 2 and reconnects
 * in onActivityResult. setButtonsEnabled keeps both buttons off while the client is not connected.
 */
package info.selmevia.calendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DriveRESTBackupActivity extends ActionBarActivity
        implements ConnectionCallbacks, OnConnectionFailedListener {
    private Calendar calendar = Calendar.getInstance();
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    RestBackupListAdapter adapter;
    Context context = this;
    ListView listView;
    private Button backupButton, restoreButton;
    /**
     * The ListView shows this view instead of rows when the list is empty.
     */
    private View emptyView;
    private GoogleApiClient apiClient;
    boolean disabled = false;
    ProgressDialog backupDialog;
    ProgressDialog downloadDialog;
    List<File> files;
    PowerManager.WakeLock wakeLock;

    /**
     * Called from onConnected, so every new connection shows the progress and starts a fresh load.
     */
    final void reloadList() {
        CalendarUtils.showProgress(this);
        loadFileList();
    }

    /**
     * Rows carry their Drive File as the view tag; views without a tag get no menu.
     */
    void showFileMenu(View view) {
        if (view.getTag() != null) {
            File file = (File) view.getTag();
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.getMenuInflater().inflate(2131689473, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new RestBackupMenuClickListener(this, file));
            popupMenu.show();
        }
    }

    /**
     * With no download URL nothing happens. With a null Drive service the progress is hidden.
     * Otherwise the file goes to messageHandler as message 4.
     */
    void requestDownload(Drive drive, File file) {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            if (drive != null) {
                Message message = new Message();
                message.what = 4;
                message.obj = file;
                messageHandler.sendMessage(message);
            } else {
                CalendarUtils.hideProgress(this);
            }
        }
    }

    /**
     * The dialog is configured but not shown here. The download task gets the file as its only
     * parameter, and the dialog's cancel listener is given that task.
     */
    void startDownload(File file) {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.setMessage(context.getString(2131427489));
        downloadDialog.setIndeterminate(true);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);

        String downloadUrl = file.getDownloadUrl();
        if (downloadUrl != null && downloadUrl.length() > 0) {
            RestBackupDownloadTask downloadTask = new RestBackupDownloadTask(this, context);
            downloadTask.execute(new File[]{file});
            downloadDialog.setOnCancelListener(new RestBackupDownloadCancelListener(this, downloadTask));
        } else {
            CalendarUtils.hideProgress(this);
        }
    }

    /**
     * Needs both a network connection and a connected client. If the network check fails nothing
     * is shown; if only the client is down the user gets a toast.
     */
    void restoreFile(String fileName) {
        if (CalendarUtils.checkConnection(true)) {
            if (isApiConnected()) {
                CalendarUtils.showProgress(this);
                Toast.makeText(context, "RESTORE " + fileName, Toast.LENGTH_LONG).show();
                setButtonsEnabled(false);
                new RestBackupRestoreThread(this, fileName).start();
            } else {
                Toast.makeText(context, context.getString(2131427490), Toast.LENGTH_LONG).show();
                CalendarUtils.hideProgress(this);
            }
        }
    }

    /**
     * The backup dialog is created before RestBackupUploadThread starts, but it is not shown here.
     */
    void startBackup() {
        if (isApiConnected()) {
            CalendarUtils.showProgress(this);
            Toast.makeText(context, "Backing up..", Toast.LENGTH_SHORT).show();
            backupDialog = new ProgressDialog(context);
            backupDialog.setMessage(context.getString(2131427491));
            backupDialog.setIndeterminate(true);
            backupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            backupDialog.setCancelable(true);
            new RestBackupUploadThread(this).start();
        } else {
            Toast.makeText(context, "Not connected..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The temporary upload path is the external storage root, then MainActivity.appFolderName,
     * then upload.tmp.
     */
    String getUploadTempPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.appFolderName + "/upload.tmp";
    }

    /**
     * Disables the buttons before RestBackupFileActionThread starts, as restoreFile does, but
     * checks no connection.
     */
    public final void startRestore(String filePath) {
        CalendarUtils.showProgress(this);
        setButtonsEnabled(false);
        RestBackupFileActionThread task = new RestBackupFileActionThread(this, filePath);
        task.start();
    }

    /**
     * Reuses the calendar field, recreating it if it is null, and returns the YEAR field of
     * inputDate in the default time zone.
     */
    public final int getYear(Date inputDate) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTime(inputDate);
        int year = calendar.get(Calendar.YEAR);
        return year;
    }

    /**
     * The buttons are touched only when both exist, and they stay disabled while the client is not
     * connected even if flag is true. Calling this with true before the connection is up therefore
     * leaves them off.
     */
    public final void setButtonsEnabled(boolean flag) {
        disabled = !flag;
        if (backupButton != null && restoreButton != null) {

            if (isApiConnected()) {
                backupButton.setEnabled(flag);
                restoreButton.setEnabled(flag);
            } else {
                backupButton.setEnabled(false);
                restoreButton.setEnabled(false);
            }
        }

        if (adapter != null) {
        	adapter.setNotifyOnChange(true);
        }

        if (listView != null)
            listView.invalidate();
        
    }

    /**
     * Request code 2 comes from onConnectionFailed. A non-empty account name is stored before
     * reconnecting; a result other than RESULT_OK leaves the client disconnected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = extras != null
                            ? extras.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;

                    if (accountName != null && !accountName.equals("")) {
                        AppPrefs config = AppPrefs.getInstance(context);
                        config.setAccountName(accountName);
                    }

                    apiClient.connect();
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        reloadList();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a resolution only an error dialog is shown. If the resolution intent cannot be
        // sent, the client reconnects at once.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 2);
            } catch (IntentSender.SendIntentException e) {
                apiClient.connect();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
                    this, 0).show();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarUtils.prepareActivity(context, this);
        CalendarUtils.setupWindow(this);
        CalendarUtils.showProgress(this);
        setContentView(R.layout.drive_backup_activity);

        listView = (ListView) findViewById(R.id.backupList);

        listView.setOnItemClickListener(new RestBackupItemClickListener(this));

        emptyView = findViewById(R.id.empty_view);

        listView.setEmptyView(emptyView);

        restoreButton = (Button) findViewById(R.id.restoreBtn);

        restoreButton.setOnClickListener(new RestBackupRestoreButtonClickListener(this));

        backupButton = (Button) findViewById(R.id.backupBtn);

        backupButton.setOnClickListener(new RestBackupButtonClickListener(this));

        setButtonsEnabled(false);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            setButtonsEnabled(false);
            try {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        0).show();
            } catch (Exception e) {
            }
        } else {
            try {
                CalendarUtils.showProgress(this);
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                        this);

                apiClient = builder.addApi((Api) com.google.android.gms.drive.c.c)
                        .addScope(com.google.android.gms.drive.c.b).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();

                apiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Field initializers run when the object is constructed, so this handler exists before
     * onCreate even though it is declared below it.
     */
    final public Handler messageHandler =
            new RestBackupMessageHandler(this);

    /**
     * Each call starts a new RestBackupLoadThread, and nothing stops several loads from running at
     * the same time.
     */
    final void loadFileList() {
        Thread t = new RestBackupLoadThread(this);
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Returns false when onCreate never built the client.
     */
    final boolean isApiConnected() {
        return apiClient != null && apiClient.isConnected();
    }
}
