package com.calbevio.facebookmessenger;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class FbMessenger extends CordovaPlugin {

    // Error Codes
    private static final int GENERAL_ERROR = 1;

    /**
     * Passed to JavaScript through callbackContext.error(int) as numeric codes.
     */
    private static final int FILM_NOT_CREATED_ON_DEVICE = 2;
    private static final int FILM_NOT_DOWNLOADED = 3;
    private static final int FILM_ERROR_WHILE_DOWNLOADING = 4;
    private static final int FILM_DIRECTORY_COULD_NOT_BE_CREATED = 5;
    private static final int FILM_IDMOVIE_MISSING = 6;
    private static final int FILM_MOVIEPATH_MISSING = 7;
    private static final int FILM_COULD_NOT_BE_DELETED = 8;
    private static final int ERROR_SENDING_FB_MESSENGER = 9;
    private static final int ERROR_REPLYING_FB_MESSENGER = 10;
    private static final int FILM_NOT_FOUND_ON_DEVICE = 11;

    // Request code für startActivityForResult beim Senden an den Messenger
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;

    /**
     * Messenger's package id, used both to target the share intents and to check installation.
     */
    public static final String PACKAGE_NAME = "com.facebook.orca";

    private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    private static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    private static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
    private static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    private static final String YOUR_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Sent with every intent to Messenger as the share protocol version.
     */
    private static final int PROTOCOL_VERSION = 20150314;

    /**
     * Relative to the external Movies directory. The space in the name is part of every file path.
     */
    private static final String CALBEVIO_FILMS_DIRECTORY = "com.calbevio.facebookmessenger/Calbevio Films";

    private static final String CALBEVIO_ACTION_REPLY = "reply";
    private static final String CALBEVIO_ACTION_SEND = "send";

    private Context appContext;

    // Aus Javascript alle Parameters
    private String movieTitle;

    // Id, mit der die download-progress der video-file abgefragt werden kann
    private long movieDownloadId;

    /*This is called when the plugin is initialized*/
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context outlives the activity that the receiver and system services
        // would otherwise be tied to.
        this.appContext = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cbContext) throws JSONException {

        // Each task gets this call's arguments and callback context, so a later call cannot change
        // them before the task runs.

        // Missing arguments become empty strings. Downloads answer an empty idMovie with
        // FILM_IDMOVIE_MISSING and an empty movieUrl with FILM_MOVIEPATH_MISSING.
        final String idMovie = (args.length() > 0 ? args.getString(0) : "");
        final String movieUrl = (args.length() > 1 ? args.getString(1) : "");
        movieTitle = (args.length() > 2 ? args.getString(2) : "");

        // Je nach action die passende Methode im Thread-Pool ausführen
        if ("downloadMovieToDevice".equals(action))
        {
            // The download result can arrive much later through the broadcast, answered through
            // this call's context.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    downloadMovieToDevice(idMovie, movieUrl, cbContext);
                }
            });
        }
        else if ("sendMovie".equals(action))
        {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    sendMovie(idMovie, cbContext);
                }
            });
        }
        else if ("deleteMovieFromDevice".equals(action))
        {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    deleteMovieFromDevice(idMovie, cbContext);
                }
            });
        }
        else if ("checkDownloadProgress".equals(action))
        {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    checkDownloadProgress(cbContext);
                }
            });
        }
        else if ("getPublishButtonName".equals(action))
        {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getPublishButtonName(cbContext);
                }
            });
        }
        else if ("openMessenger".equals(action))
        {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    openMessenger(cbContext);
                }
            });
        }

        // Returns true for every action name, so Cordova never reports an unknown action as
        // invalid.
        return true;
    }

    protected void downloadMovieToDevice(String idMovie, String movieUrl, final CallbackContext callbackContextDownload)
    {
        if (idMovie.isEmpty())
        {
            callbackContextDownload.error(FILM_IDMOVIE_MISSING);
        }
        else
        {
            // Example: the external storage root +
            // "/Movies/com.calbevio.facebookmessenger/Calbevio Films". With idMovie "42", the file
            // is ".../Calbevio Films/42.mp4".
            String movieDirectoryPathOnDevice = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_MOVIES+"/"+CALBEVIO_FILMS_DIRECTORY;

            Uri movieUri = Uri.parse(movieUrl);
            boolean isDownloading = false;

            // Path where to save videos
            String localPathForFileOnFilesystem;
            // Uri where movie is located on device
            final Uri movieDeviceUri;
            try {

                // First, let's check if the movie already exists.
                // If the movie already exists, we return its URI and are done with downloading
                File existingMovie = new File(movieDirectoryPathOnDevice +"/"+ idMovie +".mp4");
                // Runs before exists() so an idMovie containing path segments cannot reach a file
                // outside the films directory.
                if (!isInsideDirectory(new File(movieDirectoryPathOnDevice), existingMovie)) {
                    callbackContextDownload.error(FILM_NOT_CREATED_ON_DEVICE);
                    return;
                }
                if(existingMovie.exists()) {
                    movieDeviceUri = Uri.parse("file://" + existingMovie);
                    callbackContextDownload.success(movieDeviceUri.toString());
                    return;
                }

                // Pfad erstellen wo wir unser Movie hinspeichern wollen.
                File movieDirectoryOnDevice = new File(movieDirectoryPathOnDevice);
                if (!movieDirectoryOnDevice.exists())
                {
                    boolean create = movieDirectoryOnDevice.mkdirs();
                    if (!create)
                    {
                        callbackContextDownload.error(FILM_DIRECTORY_COULD_NOT_BE_CREATED);
                        return;
                    }
                }

                // The same path as existingMovie, reused as the DownloadManager destination and as
                // the duplicate-check key.
                localPathForFileOnFilesystem = movieDirectoryOnDevice.getPath() + "/" + idMovie + ".mp4";
                movieDeviceUri = Uri.parse("file://" + localPathForFileOnFilesystem);
            }
            catch (Exception e)
            {
                callbackContextDownload.error(FILM_NOT_CREATED_ON_DEVICE);
                return;
            }

            // Wir holen uns die DownloadManager Verwaltung
            final DownloadManager mgr = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // Laufende, pausierte, wartende und fertige Downloads abfragen:
            final DownloadManager.Query query = new DownloadManager.Query();
            // The status constants are bit flags, so OR selects all four. Failed downloads are not
            // selected, so an earlier failure does not block a new attempt. A successful entry for
            // the same path does block a new one.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
            Cursor cursor = mgr.query(query);
            // Apps that target Android 7 or later may not read COLUMN_LOCAL_FILENAME. COLUMN_LOCAL_URI
            // holds the same file as a file:// URI.
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                // Matches on the destination file path, not the URL. Once one row matches, the
                // flag stays true for the rest of the loop.
                if (isDownloading || Uri.fromFile(new File(localPathForFileOnFilesystem)).toString().equals(cursor.getString(columnIndex))) {
                    // Für dieses Ziel gibt es schon einen Download.
                    isDownloading = true;
                }
            }
            cursor.close();

            if (!isDownloading) {
                // Set once the download is queued
                final long[] queuedDownloadId = {0};
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent intent) {

                        // Only the broadcast for this call's download is answered, and the receiver
                        // then stops listening. If the extra is missing, -1 matches no download.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId != queuedDownloadId[0]) {
                            return;
                        }
                        appContext.unregisterReceiver(this);
                        DownloadManager ctxtmgr = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);

                        // the download manager is a bit odd in that to see if a download
                        // was successful you need to query the download manager
                        Cursor cursor = ctxtmgr.query(query);
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(columnIndex);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                callbackContextDownload.success(movieDeviceUri.toString());
                                // Zero marks "no running download", which checkDownloadProgress
                                // reports as 0.
                                movieDownloadId = 0; // Kein laufender Download mehr
                            } else {
                                // Download nicht erfolgreich
                                callbackContextDownload.error(FILM_NOT_DOWNLOADED);
                            }
                        }
                        cursor.close();
                    }
                };

                // Registered on the application context before enqueue, so a download that
                // completes quickly still reaches the receiver.
                appContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                // Destination for downloaded file
                Uri myDestination = Uri.fromFile(new File(localPathForFileOnFilesystem));

                // The receiver is already registered at this point, even when no download is
                // started.
                if (movieUrl.isEmpty())
                {
                    appContext.unregisterReceiver(onComplete);
                    callbackContextDownload.error(FILM_MOVIEPATH_MISSING);
                }
                else {
                    // Video Download starten
                    DownloadManager.Request request = new DownloadManager.Request(movieUri);

                    //set the local destination for the download file in the films directory
                    request.setDestinationUri(myDestination);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setVisibleInDownloadsUi(false);
                        // VISIBILITY_HIDDEN requires the DOWNLOAD_WITHOUT_NOTIFICATION permission
                        // in the manifest.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    }

                    try {
                        // The returned id is what checkDownloadProgress polls.
                        queuedDownloadId[0] = mgr.enqueue(request);
                        movieDownloadId = queuedDownloadId[0];
                    } catch (Exception e) {
                        appContext.unregisterReceiver(onComplete);
                        callbackContextDownload.error(FILM_ERROR_WHILE_DOWNLOADING);
                    }
                }
            }
        }
    }

    protected void sendMovie(final String movieFileName, CallbackContext callbackContext)
    {
        // The movie in the films directory, where downloadMovieToDevice puts it. Both intents
        // share its Uri.
        String movieDirectoryPathOnDevice = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_MOVIES+"/"+CALBEVIO_FILMS_DIRECTORY;
        File existingMovie = new File(movieDirectoryPathOnDevice +"/"+ movieFileName +".mp4");
        Uri movieDeviceUri = Uri.parse("file://" + existingMovie);
        Intent intent = cordova.getActivity().getIntent();
        String action = intent.getAction();

        if(!isInsideDirectory(new File(movieDirectoryPathOnDevice), existingMovie) || !existingMovie.exists()) {
            callbackContext.error(FILM_NOT_FOUND_ON_DEVICE);
            return;
        }

        // Prüfen, ob Messenger installiert ist
        if (!hasMessengerInstalled(cordova.getActivity())) {

            // Messenger ist nicht installiert: Play Store öffnen
            openMessengerInPlayStore(cordova.getActivity());

        } else {

            // Antwort auf eine Anfrage aus dem Messenger
            if (action.equals(Intent.ACTION_PICK)) {

                // Bundle von der Messenger App
                Bundle bundle = intent.getBundleExtra("al_applink_data");

                // Mehr Bundles
                Bundle extras = bundle.getBundle("extras");

                // Checken ob es sich um eine Antwort handelt
                boolean isReply = extras.getBoolean(EXTRA_IS_REPLY, false);

                // For a reply, the video goes back as the activity result and the activity
                // finishes. No new Messenger screen is opened.
                if (isReply) {

                    // Im Fall einer Antwort müssen wir noch folgende Dinge rausfischen und mit schicken:

                    try {
                        // 1. Wir brauchen das Thread Token, dass wir vom Messenger gesendet bekommen haben
                        String threadToken = extras.getString(EXTRA_THREAD_TOKEN);

                        // 2. Wir brauchen auch seine Metadaten
                        String metaData = extras.getString(EXTRA_METADATA);

                        // 3. Jetzt noch die Antwort als Intent zusammenbauen
                        Intent reply = new Intent(Intent.ACTION_SEND);
                        // The reply carries the video as its data URI, while a plain send uses
                        // EXTRA_STREAM.
                        reply.setDataAndType(movieDeviceUri, "video/*");
                        reply.setPackage(PACKAGE_NAME);
                        reply.putExtra(EXTRA_METADATA, metaData); // Wir reichen die Metadaten einfach weiter
                        reply.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
                        reply.putExtra(EXTRA_APP_ID, YOUR_APP_ID);
                        reply.putExtra(EXTRA_THREAD_TOKEN, threadToken);

                        // 4. Die Antwort als Ergebnis an den Messenger zurückgeben
                        cordova.getActivity().setResult(Activity.RESULT_OK, reply);

                        // 5. Activity beenden
                        cordova.getActivity().finish();

                        callbackContext.success();
                        return;

                    } catch (Exception e) {

                        callbackContext.error(ERROR_REPLYING_FB_MESSENGER);
                        return;
                    }
                }
            }

            // Video an Messenger senden
            try {

                Intent reply = new Intent(Intent.ACTION_SEND);
                reply.setPackage(PACKAGE_NAME);
                reply.setType("video/*");
                reply.putExtra(Intent.EXTRA_STREAM, movieDeviceUri);
                reply.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
                reply.putExtra(EXTRA_APP_ID, YOUR_APP_ID);

                // A new send has no incoming metadata to pass on, so an empty value is sent.
                String metaData = "";

                reply.putExtra(EXTRA_METADATA, metaData);

                // Success is reported once Messenger is launched, not once the video is actually
                // sent.
                cordova.getActivity().startActivityForResult(reply, SHARE_TO_MESSENGER_REQUEST_CODE);

                callbackContext.success();

            } catch (Exception e) {

                callbackContext.error(ERROR_SENDING_FB_MESSENGER);
            }
        }
    }

    protected String deleteMovieFromDevice(String movieFileName, CallbackContext callbackContext)
    {
        // Delete the file from filesystem
        String movieDirectoryPathOnDevice = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_MOVIES+"/"+CALBEVIO_FILMS_DIRECTORY;

        // Check if the movie exists in the films directory
        File movieFile = new File(movieDirectoryPathOnDevice +"/"+ movieFileName +".mp4");
        // Names that leave the films directory are refused with FILM_COULD_NOT_BE_DELETED.
        if (!isInsideDirectory(new File(movieDirectoryPathOnDevice), movieFile)) {
            callbackContext.error(FILM_COULD_NOT_BE_DELETED);
            return "";
        }
        if(movieFile.exists()) {

            // Try to delete the movie from filesystem
            try {
                // false: the file is still there
                if (!movieFile.delete()) {
                    callbackContext.error(FILM_COULD_NOT_BE_DELETED);
                    return "";
                }

                callbackContext.success();

                return movieFile.toString();
            }
            catch (Exception e) {
                callbackContext.error(FILM_COULD_NOT_BE_DELETED);
                return "";
            }
        }

        // A file that is not there counts as already deleted.
        callbackContext.success();

        return "";
    }

    protected void checkDownloadProgress(CallbackContext callbackContext)
    {
        // Kein laufender Download
        if (movieDownloadId == 0) {
            callbackContext.success(0);
            return;
        }

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(movieDownloadId);

        final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

        int percentage = 0;
        Cursor cursor = downloadManager.query(q);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            final int bytesTotal = cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            final int bytesDownloaded = cursor.getInt(columnIndex);

            // DownloadManager reports -1 while the total size is unknown, so the percentage stays
            // 0. A total of 0 is divided as 1. For example, 3,500,000 of 7,000,000 bytes gives 50.
            if (bytesTotal != -1) {
                percentage = (int) Math.round(bytesDownloaded * 100.0 / (bytesTotal == 0 ? 1 : bytesTotal));
            }
        }

        callbackContext.success(percentage);
    }

    protected void getPublishButtonName(CallbackContext callbackContext)
    {
        Activity activity = cordova.getActivity();
        Intent intentFromMessenger = activity.getIntent();
        String action = intentFromMessenger.getAction();

        // Any launch other than ACTION_PICK offers "send".
        if (!action.equals(Intent.ACTION_PICK)) {
            callbackContext.success(CALBEVIO_ACTION_SEND);
        } else {

            // Bundle von der Messenger App
            Bundle bundle = intentFromMessenger.getBundleExtra("al_applink_data");

            // Mehr Bundles
            Bundle extras = bundle.getBundle("extras");

            // Checken ob es sich um eine Antwort handelt
            boolean isReply = extras.getBoolean(EXTRA_IS_REPLY, false);

            // Answers "reply" only when Messenger set EXTRA_IS_REPLY.
            String publishButtonName = CALBEVIO_ACTION_SEND;
            if (isReply) {
                publishButtonName = CALBEVIO_ACTION_REPLY;
            }

            callbackContext.success(publishButtonName);
        }
    }

    public void openMessenger(CallbackContext callbackContext)
    {
        try {
            // Prüfen, ob Messenger installiert ist
            if (!hasMessengerInstalled(cordova.getActivity())) {

                // Messenger ist nicht installiert: Play Store öffnen
                openMessengerInPlayStore(cordova.getActivity());

            } else {

                // Messenger mit der Übersicht der Unterhaltungen öffnen
                Uri messengerThreads = Uri.parse("fb-messenger://threads");
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, messengerThreads);
                cordova.getActivity().startActivity(facebookIntent);

                callbackContext.success();

            }
        } catch (Exception e) {
            callbackContext.error(ERROR_SENDING_FB_MESSENGER);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. Any installed
     * version is accepted.
     */
    public boolean hasMessengerInstalled(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(PACKAGE_NAME, 0);
            // No need to check for min version
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    public void openMessengerInPlayStore(Context context) {
        try {
            startViewUri(context, "market://details?id=com.facebook.orca");
        } catch (ActivityNotFoundException ignored) {
            startViewUri(context, "http://play.google.com/store/apps/details?id=com.facebook.orca");
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator keeps a
     * sibling such as "Calbevio Films2" from matching "Calbevio Films". For example, idMovie
     * "../x" resolves to Movies/com.calbevio.facebookmessenger/x.mp4, which lacks the base prefix
     * and is rejected. An IOException also counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void startViewUri(final Context context, final String uri) {
        Uri target = Uri.parse(uri);
        context.startActivity(new Intent(Intent.ACTION_VIEW, target));
    }
}
