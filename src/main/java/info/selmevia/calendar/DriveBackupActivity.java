/*
 * Lets the user back up and restore data through the Google Play services Drive API, and lists the
 * backups as text/plain files in a ListView. onCreate binds the views, disables the buttons and
 * connects apiClient. onConnected installs a fresh adapter, requests a Drive sync and enables the
 * buttons. A failed connection goes through a resolution screen that returns to onActivityResult,
 * which reconnects. Backup asks Drive for new contents and restore runs on its own thread; results
 * come back through the ResultCallback fields and messageHandler. The static pendingKeys map is
 * written to AppPrefs in onPause and reloaded in onResume, so it outlives a single instance.
 */
package info.selmevia.calendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveApi.MetadataBufferResult;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.internal.ComparisonFilter;
import com.google.android.gms.drive.query.internal.Operator;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class DriveBackupActivity extends ActionBarActivity
        implements ConnectionCallbacks, OnConnectionFailedListener {
    /**
     * getYear reuses this Calendar instead of allocating one per call, and recreates it if it is
     * ever null.
     */
    private Calendar calendar = Calendar.getInstance();
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    BackupListAdapter adapter;
    /**
     * Static, so every instance of this activity shares one set of keys. Only the keys are
     * persisted in onPause, and onResume maps each reloaded key to true.
     */
    static Hashtable<String, Boolean> pendingKeys = new Hashtable<String, Boolean>();
    /**
     * Kept as a field so dialogs, toasts and AppPrefs lookups can use the activity as their
     * Context.
     */
    Context context = this;
    private ListView backupList;
    private Button backupButton, restoreButton;
    /**
     * Stays null when Play services is unavailable or the builder throws in onCreate, which is why
     * isApiConnected checks for null first.
     */
    GoogleApiClient apiClient;
    /**
     * Always the inverse of the last value passed to setButtonsEnabled.
     */
    boolean disabled = false;
    ProgressDialog downloadDialog;
    ProgressDialog uploadDialog;
    String selectedName;

    final android.os.Handler uiHandler = new android.os.Handler();

    private boolean destroyed = false;

    Runnable refreshTask = new BackupRefreshRunnable(this);

    /**
     * Receives message 1 from requestSync and message 3, carrying a File, from requestDownload.
     */
    public final Handler messageHandler =
            new BackupMessageHandler(this);

    /**
     * Gets the result of the Drive sync that requestSync starts.
     */
    private final ResultCallback<Status> syncCallback =
            new BackupSyncCallback(this);

    /**
     * Receives the app folder children that listAppFolder asks for.
     */
    final ResultCallback<MetadataBufferResult> listCallback =
            new BackupListCallback(this);

    final ResultCallback<DriveFolder.DriveFileResult> folderCallback =
            new BackupFolderCallback(this);

    /**
     * Receives the new contents that startBackup requests.
     */
    final ResultCallback<DriveApi.ContentsResult> contentsCallback =
            new BackupContentsCallback(this);

    boolean flag = false;

    /**
     * Gates refreshFileList; refreshList sets it to true before querying.
     */
    boolean needsRefresh = true;

    /**
     * Receives the result of the text/plain query built in refreshFileList.
     */
    private final ResultCallback<MetadataBufferResult> queryCallback = new BackupQueryCallback(this);

    /**
     * Only views whose tag holds a metadata object get a menu. The chosen item is handled by
     * BackupMenuClickListener together with that metadata.
     */
    void showFileMenu(View view) {
        if (view.getTag() != null) {
            com.google.android.gms.drive.l metadata = (com.google.android.gms.drive.l) view.getTag();
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.getMenuInflater().inflate(2131689473, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new BackupMenuClickListener(this, metadata));
            popupMenu.show();
        }
    }

    /**
     * Builds the upload dialog but does not show it here. If contents is null, nothing is uploaded
     * and the progress indicator that startBackup showed is hidden.
     */
    void startUpload(Contents contents) {
        uploadDialog = new ProgressDialog(context);
        uploadDialog.setMessage(context.getString(2131427491));
        uploadDialog.setIndeterminate(true);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadDialog.setCancelable(true);

        if (contents != null) {
            BackupUploadTask uploadTask = new BackupUploadTask(this, context);
            uploadTask.execute(new Contents[]{contents});
            // Set after execute so that cancelling the dialog can reach the running task through
            // the listener.
            uploadDialog.setOnCancelListener(new BackupUploadCancelListener(this, uploadTask));
        } else {
            CalendarUtils.hideProgress(this);
        }
    }

    /**
     * With no download URL nothing happens and any progress indicator stays up. With a URL but a
     * null Drive service the progress is hidden. Otherwise the file is handed to messageHandler as
     * message 3 rather than downloaded here.
     */
    void requestDownload(Drive drive, File file) {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            if (drive != null) {
                Message message = new Message();
                message.what = 3;
                message.obj = file;
                messageHandler.sendMessage(message);
            } else {
                CalendarUtils.hideProgress(this);
            }
        }
    }

    /**
     * Uses the same URL check as requestDownload. The download runs in BackupDownloadTask with the
     * file as its only parameter, and the dialog's cancel listener is given that task.
     */
    void startDownload(File file) {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.setMessage(context.getString(2131427489));
        downloadDialog.setIndeterminate(true);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);

        String downloadUrl = file.getDownloadUrl();
        if (downloadUrl != null && downloadUrl.length() > 0) {
            BackupDownloadTask downloadTask = new BackupDownloadTask(this, context);
            downloadTask.execute(new File[]{file});
            downloadDialog.setOnCancelListener(new BackupDownloadCancelListener(this, downloadTask));
        } else {
            CalendarUtils.hideProgress(this);
        }
    }

    final boolean isApiConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Queries Drive for files whose MIME type equals text/plain, with a sort order applied, and
     * delivers the matches to queryCallback. Nothing happens when needsRefresh is false.
     */
    final void refreshFileList() {
        if (needsRefresh) {
            SortOrder sortOrder = new com.google.android.gms.drive.query.c()
                    .a(com.google.android.gms.drive.query.d.a).a();

            com.google.android.gms.drive.query.a queryBuilder = new com.google.android.gms.drive.query.a();

            SearchableMetadataField mimeTypeField = com.google.android.gms.drive.query.b.a;

            Query query = queryBuilder.a(new ComparisonFilter(Operator.a, mimeTypeField, "text/plain"))
                    .a(sortOrder).a();

            com.google.android.gms.drive.c.d.query(apiClient, query).setResultCallback(queryCallback);
        }
    }

    /**
     * Forces a new query and refreshes the adapter. The progress indicator is hidden at once,
     * before the asynchronous query returns.
     */
    void refreshList() {
        needsRefresh = true;
        refreshFileList();
        adapter.refresh(true);
        Log.d("diary", "REFRESH LIST");
        CalendarUtils.hideProgress(this);
    }

    /**
     * The buttons are disabled before the restore thread starts, so they cannot start another
     * backup or restore while it runs. Without a connection the user gets a toast and the progress
     * is hidden.
     */
    void restoreFile(String fileName) {
        if (CalendarUtils.checkConnection(true)) {
            CalendarUtils.showProgress(this);
            Toast.makeText(context, "RESTORE " + fileName, Toast.LENGTH_LONG).show();
            setButtonsEnabled(false);
            new BackupRestoreThread(this, fileName).start();
        } else {
            Toast.makeText(context, context.getString(2131427490), Toast.LENGTH_LONG).show();
            CalendarUtils.hideProgress(this);
        }
    }

    /**
     * Message 1 is queued before the sync request goes out. When the client is not connected,
     * neither step happens.
     */
    final void requestSync() {
        if (isApiConnected()) {
            Message message = new Message();
            message.what = 1;

            messageHandler.sendMessage(message);

            com.google.android.gms.drive.c.d.requestSync(apiClient).setResultCallback(syncCallback);
        }
    }

    /**
     * Runs refreshTask directly on the calling thread instead of posting it.
     */
    void runRefreshTask() {
        refreshTask.run();
    }

    /**
     * The progress indicator shown here stays up until a later step hides it. When not connected,
     * only a toast appears.
     */
    void startBackup() {
        if (isApiConnected()) {
            CalendarUtils.showProgress(this);
            Toast.makeText(context, "Backing up..", Toast.LENGTH_SHORT).show();
            com.google.android.gms.drive.c.d.newContents(apiClient).setResultCallback(contentsCallback);
        } else {
            Toast.makeText(context, "Not connected..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An exception while asking for the app folder's children is logged and swallowed, and in that
     * case the progress indicator shown here stays up.
     */
    void listAppFolder() {
        if (isApiConnected()) {
            CalendarUtils.showProgress(this);
            try {
                com.google.android.gms.drive.c.d.getAppFolder(apiClient).listChildren(apiClient)
                        .setResultCallback(listCallback);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("diary", "Sync Error");
            }
        }
    }

    /**
     * Walks entries 0 to count-1 and returns true at the first entry whose chained lookup yields
     * null. An empty list returns false. With three entries where only entry 1 yields null, the
     * loop stops at i = 1.
     */
    public static boolean hasMissingChecksum(com.google.android.gms.drive.m list) {
        boolean result = false;

        int count = list.a();

        for (int i = 0; i != count; i++) {
            if (list.b(i).c().a() == null) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Builds a REST Drive service for the account saved in AppPrefs, with credentials limited to
     * the drive.appdata scope. Any exception is printed and null is returned; requestDownload
     * hides the progress when it is given null.
     */
    final Drive createDriveService() {
        Drive driveService = null;

        try {
            AppPrefs config = AppPrefs.getInstance(context);

            String accountName = config.getAccountName();

            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(
                            this,
                            Arrays
                                    .asList("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccountName(accountName);

            driveService = new Drive.Builder(android.support.v4.a.a.newCompatibleTransport(),
                    new com.google.api.client.json.a.a(), credential).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return driveService;
    }

    /**
     * Because this goes through the shared calendar field, the result is the YEAR field of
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
     * Unlike restoreFile, this neither checks the connection nor disables the buttons before
     * starting its thread.
     */
    public final void startRestore(String fileName) {
        CalendarUtils.showProgress(this);
        new BackupFileActionThread(this, fileName).start();
    }

    /**
     * Each view is null-checked, so this can run before onCreate has bound them. The adapter
     * refresh and the list invalidate make the rows redraw after the change.
     */
    public final void setButtonsEnabled(boolean flag) {
        disabled = !flag;

        if (backupButton != null){
            backupButton.setEnabled(flag);
        }

        if (restoreButton != null){
            restoreButton.setEnabled(flag);
        }

        if (adapter != null){
            adapter.refresh(true);
        }

        if (backupList != null){
            backupList.invalidate();
        }
    }

    /**
     * Only request code 2, which onConnectionFailed uses, is handled. On RESULT_OK a non-empty
     * account name from the extras is saved before reconnecting. On any other result the client is
     * left disconnected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = extras != null ? extras.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;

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
        if (backupList != null){
            adapter = new BackupListAdapter(this, this);
            backupList.setAdapter(adapter);
        }

        requestSync();

        setButtonsEnabled(true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When there is no resolution, only an error dialog is shown and no reconnect is tried. If
        // launching the resolution fails, the client reconnects at once.
        if (result.hasResolution()) {
            try {
                // Request code 2 brings the result back to onActivityResult, which reconnects.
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
        setContentView(R.layout.drive_backup_activity);

        backupList = (ListView) findViewById(R.id.backupList);
        backupList.setOnScrollListener(new BackupScrollListener(this));

        restoreButton = (Button) findViewById(R.id.restoreBtn);

        restoreButton.setOnClickListener(new BackupRestoreButtonClickListener(this));

        backupButton = (Button) findViewById(R.id.backupBtn);

        backupButton.setOnClickListener(new BackupButtonClickListener(this));

        setButtonsEnabled(false);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            try {

                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        0).show();
            } catch (Exception e) {
            }
        } else {
            try {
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

        CalendarUtils.showProgress(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only if onCreate managed to build the client.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If the map is empty, this stays false and an empty string is stored, which clears any
        // earlier list.
        boolean saveFlag = false;

        StringBuffer stringBuffer = new StringBuffer();

        // Persist the keys as a ';'-separated list
        if (pendingKeys != null && pendingKeys.size() != 0) {
            saveFlag = true;

            Enumeration<String> enumKeys = pendingKeys.keys();

            while (enumKeys.hasMoreElements()) {
                String key = enumKeys.nextElement();

                stringBuffer.append(key).append(";");
            }

            String stringToSave = stringBuffer.toString();

            // Drops the trailing separator, so keys a and b become "a;b" instead of "a;b;", in the
            // Hashtable's enumeration order.
            if (stringToSave.endsWith(";")){
                stringToSave = stringToSave.substring(0, stringToSave.length()-1);
            }

            AppPrefs config = AppPrefs.getInstance(context);
            config.setPendingKeys(stringToSave);
        }

        if (!saveFlag){
            AppPrefs config = AppPrefs.getInstance(context);
            config.setPendingKeys("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored list is read only while the shared map is empty, so keys already in memory
        // take precedence over AppPrefs. Each piece is trimmed: "a; b" gives keys a and b, each
        // mapped to true.
        if (pendingKeys != null && pendingKeys.size() == 0){
            AppPrefs config = AppPrefs.getInstance(context);

            String valueStr = config.getPendingKeys();

            if (valueStr != null && !valueStr.trim().equals("")){
                String[] array = valueStr.split(";");

                for (int i = 0 ; i != array.length; i++){
                    String value = array[i].trim();
                    pendingKeys.put(value, true);
                }
            }
            else {
                pendingKeys.clear();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
