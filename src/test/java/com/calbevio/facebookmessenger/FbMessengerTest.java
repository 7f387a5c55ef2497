/*
 * Tests drive the plug-in through Cordova's own PluginManager under Robolectric, on an activity
 * built from whatever intent a test chooses. launch must run first in every test, because it sets
 * activity and pluginManager; installMessenger and the download helpers then act on that activity.
 * exec numbers a callback id, hands the call to PluginManager, and waits for the single-thread
 * pool to drain. The proxied web view stores each answer in answers under its callback id. Tests
 * then check the intents the activity started or returned, the film files under external storage,
 * and the records kept by ShadowDownloadService.
 */
package com.calbevio.facebookmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.calbevio.facebookmessenger.stubs.ShadowDownloadService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the plug-in as Cordova does: the entry that plugin.xml registers, PluginManager.exec, and the
 * answers read where Cordova hands them to the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class FbMessengerTest {

    /**
     * Single-threaded, so tasks run in the order they were submitted: an empty task submitted last
     * finishes only after every earlier one, which exec and the queued-delete test rely on.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because answers can arrive on the pool thread while the test thread reads them; a
     * later answer for the same callback id replaces the earlier one.
     */
    private final Map<String, PluginResult> answers = new ConcurrentHashMap<>();
    private Activity activity;
    private PluginManager pluginManager;
    /**
     * Counts exec calls; tests rebuild the id of the latest call as "FbMessenger" + calls.
     */
    private int calls;

    private void launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume with the given intent, which
        // the reply path and getPublishButtonName read.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // A relative path, so it resolves against the working directory; the tests must run where
        // plugin.xml lies.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        // Only sendPluginResult is recorded, with args[0] as the result and args[1] as the
        // callback id; every other web view method does nothing and returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        answers.put((String) args[1], (PluginResult) args[0]);
                    }
                    return null;
                });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity, threadPool),
                config.getPluginEntries());
        // init must come after construction and before any exec.
        pluginManager.init();
    }

    /** Calls the action as cordova.exec does and returns its answer once the thread pool is done. */
    private PluginResult exec(String action, String... args) throws Exception {
        // Pre-increment, so the first call of a test gets the id FbMessenger1.
        String callbackId = "FbMessenger" + (++calls);
        // The arguments travel as a JSON array text: ("42") becomes ["42"], and no arguments
        // become [].
        pluginManager.exec("FbMessenger", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        // Waits, at most 10 seconds, for earlier pool tasks only; answers sent later, such as a
        // download's, are not awaited, so the result can be null.
        threadPool.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return answers.get(callbackId);
    }

    /** A String message is answered as a JavaScript string, an Integer one as a number. */
    private static void assertAnswer(PluginResult.Status status, Object message, PluginResult answer) {
        // getStatus gives the ordinal as an int, hence the comparison by ordinal.
        assertEquals(status.ordinal(), answer.getStatus());
        // getMessage gives JSON text: "OK" is compared as "\"OK\"", and 50 as "50".
        assertEquals(message instanceof String ? JSONObject.quote((String) message) : message.toString(),
                answer.getMessage());
    }

    /**
     * Not canonical, so for "../outside" the ".." stays in the path, as in .../Calbevio
     * Films/../outside.mp4.
     */
    private static File film(String idMovie) {
        return new File(Environment.getExternalStorageDirectory(),
                "Movies/com.calbevio.facebookmessenger/Calbevio Films/" + idMovie + ".mp4");
    }

    private static File filmOnDevice(String idMovie) throws Exception {
        // Canonical form resolves "..": id "../outside" lands at
        // .../com.calbevio.facebookmessenger/outside.mp4, next to the films folder rather than
        // inside it.
        File film = film(idMovie).getCanonicalFile();
        film.getParentFile().mkdirs();
        // createNewFile is false when the file already exists, so a test may place each id only
        // once.
        assertTrue(film.createNewFile());
        return film;
    }

    private void installMessenger() {
        PackageInfo messenger = new PackageInfo();
        // Uses the plug-in's own package constant; the intents checked later carry
        // com.facebook.orca.
        messenger.packageName = FbMessenger.PACKAGE_NAME;
        shadowOf(activity.getPackageManager()).installPackage(messenger);
    }

    /** Downloads a film that is on the device already, as an app does before it sends it. */
    private Uri downloadedFilm(String idMovie) throws Exception {
        File film = filmOnDevice(idMovie);
        // Because the film is already there, the plug-in answers at once, with no download, as the
        // assertion checks.
        PluginResult answer = exec("downloadMovieToDevice", idMovie, "https://films.example/" + idMovie);
        assertAnswer(PluginResult.Status.OK, "file://" + film, answer);
        // getStrMessage gives the raw string, not the quoted JSON form.
        return Uri.parse(answer.getStrMessage());
    }

    @Test
    public void sendMovieSharesTheDownloadedFilmToMessenger() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        installMessenger();
        Uri film = downloadedFilm("42");

        assertAnswer(PluginResult.Status.OK, "OK", exec("sendMovie", "42"));

        // sendMovie starts Messenger for a result, so it is read from the for-result list.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("com.facebook.orca", started.intent.getPackage());
        assertEquals("video/*", started.intent.getType());
        assertEquals(film, started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(20150314, started.intent.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0));
        assertEquals("YOUR_FACEBOOK_APP_ID", started.intent.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));

        // Placed on the device without downloadMovieToDevice; sendMovie still shares it, so the
        // file alone is enough.
        File other = filmOnDevice("7");
        assertAnswer(PluginResult.Status.OK, "OK", exec("sendMovie", "7"));
        assertEquals(Uri.parse("file://" + other),
                shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteMovieFromDeviceDeletesTheFilmAndAcceptsOneThatIsGone() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File film = filmOnDevice("42");

        assertAnswer(PluginResult.Status.OK, "OK", exec("deleteMovieFromDevice", "42"));
        assertFalse(film.exists());
        // A film that is already gone is still answered OK.
        assertAnswer(PluginResult.Status.OK, "OK", exec("deleteMovieFromDevice", "42"));

        // Two calls made before the thread pool gets to either: each deletes its film and answers.
        File first = filmOnDevice("1");
        File second = filmOnDevice("2");
        // Holds the only pool thread until countDown, so both deletes below queue behind it.
        CountDownLatch busy = new CountDownLatch(1);
        threadPool.submit(() -> busy.await(10, TimeUnit.SECONDS));
        // Called directly with the fixed ids "first" and "second", so these calls leave the calls
        // counter unchanged.
        pluginManager.exec("FbMessenger", "deleteMovieFromDevice", "first", "[\"1\"]");
        pluginManager.exec("FbMessenger", "deleteMovieFromDevice", "second", "[\"2\"]");
        busy.countDown();
        threadPool.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertAnswer(PluginResult.Status.OK, "OK", answers.get("first"));
        assertAnswer(PluginResult.Status.OK, "OK", answers.get("second"));
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void getPublishButtonNameSaysSendWhenTheAppWasStartedNormally() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));

        assertAnswer(PluginResult.Status.OK, "send", exec("getPublishButtonName"));
    }

    @Test
    public void openMessengerShowsMessengersConversations() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        installMessenger();

        assertAnswer(PluginResult.Status.OK, "OK", exec("openMessenger"));

        // openMessenger uses startActivity, not startActivityForResult.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("fb-messenger://threads"), started.getData());
    }

    @Test
    public void withoutMessengerSendMovieAndOpenMessengerOpenItsPlayStorePage() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        downloadedFilm("42");
        ShadowActivity shadow = shadowOf(activity);

        for (String action : new String[] {"sendMovie", "openMessenger"}) {
            // Both actions get "42" as argument; the answers are not checked, only the store page
            // intent.
            exec(action, "42");
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse("market://details?id=com.facebook.orca"), started.getData());
        }
    }

    @Test
    public void whenMessengerAsksForAReplyTheFilmGoesBackAsTheActivitysResult() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-7");
        extras.putString("com.facebook.orca.extra.METADATA", "meta-7");
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        // Messenger's reply data arrives as an extras bundle inside the al_applink_data bundle of
        // an ACTION_PICK intent.
        launch(new Intent(Intent.ACTION_PICK).putExtra("al_applink_data", appLinkData));
        installMessenger();
        Uri film = downloadedFilm("42");

        assertAnswer(PluginResult.Status.OK, "reply", exec("getPublishButtonName"));
        assertAnswer(PluginResult.Status.OK, "OK", exec("sendMovie", "42"));

        ShadowActivity shadow = shadowOf(activity);
        // In reply mode the film goes back as the activity's result, and the activity finishes
        // instead of starting Messenger.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent reply = shadow.getResultIntent();
        assertEquals(Intent.ACTION_SEND, reply.getAction());
        assertEquals(film, reply.getData());
        assertEquals("com.facebook.orca", reply.getPackage());
        assertEquals("thread-7", reply.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
        assertEquals("meta-7", reply.getStringExtra("com.facebook.orca.extra.METADATA"));
        assertTrue(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void sendMovieRefusesAFilmThatIsNotOnTheDevice() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        installMessenger();

        // Messenger is installed but the film isn't on the device, so the call is refused with
        // code 11.
        assertAnswer(PluginResult.Status.ERROR, 11, exec("sendMovie", "42"));
    }

    @Test
    public void deleteMovieFromDeviceRefusesAnIdThatLeavesTheFilmsFolder() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File outside = filmOnDevice("../outside");

        // The path leaves the films folder, so it is refused with code 8 and the file is kept.
        assertAnswer(PluginResult.Status.ERROR, 8, exec("deleteMovieFromDevice", "../outside"));
        assertTrue(outside.exists());
    }

    /** The download service's record of download id, which a test changes as the device would. */
    private ShadowRequest download(long id) {
        // The service's shadow is ShadowDownloadService, which numbers downloads from 1 and
        // returns null for an id never enqueued.
        ShadowDownloadService service = Shadow.extract(
                activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = service.getRequest(id);
        return request == null ? null : Shadow.extract(request);
    }

    /** The download service ends download id with the status and says so in its broadcast. */
    private void complete(long id, int status) {
        // The status is set before the broadcast, so the plug-in's query sees the final status
        // when the broadcast arrives.
        download(id).setStatus(status);
        activity.getApplicationContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the queued broadcast receivers on the main looper before the test reads answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadMovieToDeviceDownloadsTheFilmAndAnswersItsUriWhenComplete() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));

        // No answer yet: the download has only been enqueued.
        assertNull(exec("downloadMovieToDevice", "42", "https://films.example/42.mp4"));
        String downloadCall = "FbMessenger" + calls;
        exec("downloadMovieToDevice", "7", "https://films.example/7.mp4");
        String secondCall = "FbMessenger" + calls;

        ShadowRequest download = download(1);
        assertEquals(Uri.parse("https://films.example/42.mp4"), download.getUri());
        assertEquals(film("42").getPath(), download.getDestination().getPath());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, download.getNotificationVisibility());

        // Each download answers its own call, once it completes, and stops listening.
        complete(2, DownloadManager.STATUS_SUCCESSFUL);
        assertAnswer(PluginResult.Status.OK, "file://" + film("7"), answers.get(secondCall));
        assertNull(answers.get(downloadCall));
        complete(1, DownloadManager.STATUS_SUCCESSFUL);
        assertAnswer(PluginResult.Status.OK, "file://" + film("42"), answers.get(downloadCall));
        // After both downloads complete, no receiver for completed downloads remains.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void downloadMovieToDeviceAnswersAFailedDownloadWithError3() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        exec("downloadMovieToDevice", "42", "https://films.example/42.mp4");
        String downloadCall = "FbMessenger" + calls;

        complete(1, DownloadManager.STATUS_FAILED);
        // A failed download is answered with error code 3.
        assertAnswer(PluginResult.Status.ERROR, 3, answers.get(downloadCall));
    }

    @Test
    public void downloadMovieToDeviceRequestsNoDownloadForAFilmOnTheDeviceOrOneQueued() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        downloadedFilm("7");
        // The film was already on the device, so nothing was enqueued and id 1 has no record.
        assertNull(download(1));

        exec("downloadMovieToDevice", "42", "https://films.example/42.mp4");
        exec("downloadMovieToDevice", "42", "https://films.example/42.mp4");
        // A second request for a film whose download is queued enqueues nothing, so id 2 stays
        // empty.
        assertNull(download(2));
    }

    @Test
    public void downloadMovieToDeviceRefusesAMissingIdOrUrlAndAnIdThatLeavesTheFilmsFolder() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));

        // No arguments give code 6, an id without a URL gives code 7, and an id that leaves the
        // films folder gives code 2.
        assertAnswer(PluginResult.Status.ERROR, 6, exec("downloadMovieToDevice"));
        assertAnswer(PluginResult.Status.ERROR, 7, exec("downloadMovieToDevice", "42"));
        assertAnswer(PluginResult.Status.ERROR, 2, exec("downloadMovieToDevice", "../../x", "https://films.example/x.mp4"));
        assertNull(download(1));
    }

    @Test
    public void checkDownloadProgressAnswersThePercentageOfTheRunningDownload() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        exec("downloadMovieToDevice", "42", "https://films.example/42.mp4");

        ShadowRequest download = download(1);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        // 3,500,000 of 7,000,000 bytes is half, so the answer is 50.
        download.setTotalSize(7_000_000);
        download.setBytesSoFar(3_500_000);
        assertAnswer(PluginResult.Status.OK, 50, exec("checkDownloadProgress"));
    }

    @Test
    public void checkDownloadProgressAnswers0WithNoDownloadOrWhileTheSizeIsUnknown() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertAnswer(PluginResult.Status.OK, 0, exec("checkDownloadProgress"));

        exec("downloadMovieToDevice", "42", "https://films.example/42.mp4");
        // enqueue left the total size at -1, so progress stays 0 whatever the bytes so far.
        download(1).setBytesSoFar(1_000);
        assertAnswer(PluginResult.Status.OK, 0, exec("checkDownloadProgress"));
    }
}
