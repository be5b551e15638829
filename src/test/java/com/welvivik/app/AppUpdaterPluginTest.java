/*
 * Exercises the AppUpdater plug-in under Robolectric the way the web layer would, by sending named
 * calls through MainActivity's bridge and recording each call's resolve or reject and every event
 * it emits. Each test starts a fresh activity with listeners on the five plug-in events and the
 * install right granted. It then drives the shadow DownloadManager by hand, setting a request's
 * status and sizes so the plug-in's monitor sees progress, success or failure. Because that
 * monitor reports from another thread through the main looper, tests poll with await. After each
 * test a cancelDownload call ends any download still pending.
 */
package com.welvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** Calls the plug-in as the web layer does: through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {

  private MainActivity activity;
  /**
   * Events by name in arrival order; the concurrent types let events be added from any thread
   * while a test reads them.
   */
  private final Map<String, List<JSObject>> events = new ConcurrentHashMap<>();
  /**
   * These hold only the latest call's outcome: call clears both first, so after it one is set if
   * the plug-in answered at once, and both stay null if it has not answered yet.
   */
  private JSObject result;
  private String error;

  @Before
  public void start() throws Exception {
    // FileProvider keeps its roots in a static cache, and each test has another external files folder.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    // setup() runs onCreate, so MainActivity registers the plug-in and the bridge builds it before
    // the listeners below are added.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Listeners go on before any call so no early event is lost; each name's list is created on
    // its first event.
    for (String name : List.of("downloadProgress", "downloadComplete", "downloadFailed",
        "installPermissionRequired", "installFailed")) {
      activity.getPlugin("AppUpdater").addListener(name,
          data -> events.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(data));
    }
    // Grants the unknown-sources install right by default; the permission test turns it off to
    // reach the settings path.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void stopMonitor() {
    // Cancels whatever download a test started before the next test builds a new activity.
    call("cancelDownload", new JSObject());
  }

  private void call(String method, JSObject options) {
    result = null;
    error = null;
    // The bridge invokes the method on this thread, so a plug-in that answers synchronously has
    // set result or error by the time call returns.
    activity.callPluginMethod("AppUpdater", method,
        new PluginCall(options, (resolved, rejected) -> {
          result = resolved;
          error = rejected;
        }));
  }

  /** Waits up to 5 s for the monitor thread, running what it posts to the main thread. */
  private void await(BooleanSupplier done) throws InterruptedException {
    // 100 rounds of 50 ms give the 5 s limit; it stops early once done holds and returns silently
    // on timeout, so callers assert afterwards.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      // Runs anything posted to the main looper, which Robolectric does not run by itself while
      // the test thread sleeps.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private JSObject awaitEvent(String name) throws InterruptedException {
    await(() -> events.containsKey(name));
    // Turns a timeout into a named failure instead of a null pointer on the next line.
    assertTrue(name + " arrived", events.containsKey(name));
    // Returns the first event of that name, not the latest.
    return events.get(name).get(0);
  }

  private ShadowDownloadManager manager() {
    return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  private ShadowDownloadManager.ShadowRequest request(long downloadId) {
    // The shadow request lets a test read the enqueued URI and set status and byte counts.
    return shadowOf(manager().getRequest(downloadId));
  }

  private File downloads() {
    return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
  }

  private File apk(File folder, String name) throws Exception {
    folder.mkdirs();
    File file = new File(folder, name);
    // createNewFile makes an empty file or leaves an existing one alone; the install tests need
    // only its presence.
    file.createNewFile();
    return file;
  }

  private void assertInstallerOpened() throws InterruptedException {
    // Waits because the installer may be opened from work posted by the monitor.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The APK must be shared through the app's FileProvider authority, not as a file URI.
    assertTrue(intent.getData().toString().startsWith("content://com.welvivik.app.fileprovider/"));
  }

  @Test
  public void downloadAndInstallEnqueuesIntoTheDownloadFolderUnderASafeName() throws Exception {
    // The name expected from "my update(1)": space, "(" and ")" each become "_" and ".apk" is
    // appended, giving my_update_1_.apk; this file must be gone after the call.
    File earlier = apk(downloads(), "my_update_1_.apk");

    call("downloadAndInstall", new JSObject()
        .put("url", "https://example.com/app.apk").put("fileName", "my update(1)"));

    assertNull(error);
    // The returned path equals the earlier file's, so the name is reused and the old file deleted
    // before enqueuing.
    assertEquals(earlier.getAbsolutePath(), result.getString("filePath"));
    assertFalse(earlier.exists());
    assertEquals("https://example.com/app.apk",
        request(result.getLong("downloadId")).getUri().toString());
  }

  @Test
  public void aFinishedDownloadIsReportedAndOpensTheInstaller() throws Exception {
    call("downloadAndInstall", new JSObject().put("url", "https://example.com/app.apk"));
    File file = new File(result.getString("filePath"));
    assertEquals(downloads(), file.getParentFile());
    // With no fileName the plug-in picks a name ending in -update.apk in the Downloads folder.
    assertTrue(file.getName().endsWith("-update.apk"));
    // The shadow DownloadManager writes nothing, so the test creates the file the installer needs.
    file.createNewFile();
    ShadowDownloadManager.ShadowRequest request = request(result.getLong("downloadId"));
    // 10 of 10 bytes is what the plug-in should turn into 100 percent progress, checked below.
    request.setTotalSize(10);
    request.setBytesSoFar(10);
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

    assertEquals(result.getString("filePath"), awaitEvent("downloadComplete").getString("filePath"));
    List<JSObject> progress = events.get("downloadProgress");
    // The last progress event, not the first, must reach 100, since earlier polls may report less.
    assertEquals(100, progress.get(progress.size() - 1).getInt("progress"));
    assertInstallerOpened();
  }

  @Test
  public void aFailedDownloadIsReported() throws Exception {
    call("downloadAndInstall", new JSObject().put("url", "https://example.com/app.apk"));
    // Only the status changes; the monitor sees STATUS_FAILED on a later poll.
    request(result.getLong("downloadId")).setStatus(DownloadManager.STATUS_FAILED);

    assertEquals("Android DownloadManager failed.", awaitEvent("downloadFailed").getString("message"));
    assertFalse(events.containsKey("downloadComplete"));
  }

  @Test
  public void downloadAndInstallRejectsAnEmptyOrNonHttpUrl() {
    // A blank URL is refused with its own message, while a non-HTTP scheme passes that check and
    // gets the generic start-failure message instead.
    call("downloadAndInstall", new JSObject().put("url", " "));
    assertEquals("APK download URL is required.", error);

    call("downloadAndInstall", new JSObject().put("url", "ftp://example.com/app.apk"));
    assertEquals("Unable to start APK download.", error);
  }

  @Test
  public void theInstallerAsksForTheRightOrReportsAFailure() throws Exception {
    // Revoking the right should send the user to this package's unknown-sources settings page and
    // emit installPermissionRequired with the path.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    File file = apk(downloads(), "app.apk");
    call("installDownloadedApk", new JSObject().put("filePath", file.getAbsolutePath()));

    // Read without await, so the settings page must be opened synchronously by the call.
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.welvivik.app", settings.getDataString());
    assertEquals(file.getAbsolutePath(),
        awaitEvent("installPermissionRequired").getString("filePath"));

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // A file in the cache folder, which the test expects the FileProvider not to share, should
    // raise installFailed.
    File unshared = apk(activity.getCacheDir(), "app.apk");
    call("installDownloadedApk", new JSObject().put("filePath", unshared.getAbsolutePath()));
    awaitEvent("installFailed");
  }

  @Test
  public void installDownloadedApkOpensTheInstallerForAnExistingFileOnly() throws Exception {
    File file = apk(downloads(), "app.apk");
    call("installDownloadedApk", new JSObject().put("filePath", file.getAbsolutePath()));
    assertNull(error);
    assertInstallerOpened();

    // A missing file is rejected at once rather than reported by event.
    call("installDownloadedApk", new JSObject().put("filePath", "/no/such/app.apk"));
    assertEquals("Downloaded APK file was not found.", error);
  }

  @Test
  public void cancelDownloadRemovesTheRequestAndForgetsThePath() throws Exception {
    call("downloadAndInstall", new JSObject().put("url", "https://example.com/app.apk"));
    call("cancelDownload", new JSObject());

    assertEquals(0, manager().getRequestCount());
    // No filePath given: since the cancel cleared the remembered path, the plug-in has none to use
    // and rejects.
    call("installDownloadedApk", new JSObject());
    assertEquals("Downloaded APK path is required.", error);

    // The cancelled download's monitor wakes meanwhile; the new download stays watched.
    call("downloadAndInstall", new JSObject().put("url", "https://example.com/app.apk"));
    // One second lets the old monitor's next poll happen before the new request finishes.
    Thread.sleep(1000);
    request(result.getLong("downloadId")).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    awaitEvent("downloadComplete");
  }
}
