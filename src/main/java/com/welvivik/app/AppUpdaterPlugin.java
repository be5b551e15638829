/*
 * Starts an APK download through the Android DownloadManager, follows it from a background thread,
 * and hands the finished file to the system package installer, reporting to JavaScript through
 * events. downloadAndInstall resolves its call as soon as the download is enqueued. After that,
 * progress, completion and failure arrive only as downloadProgress, downloadComplete and
 * downloadFailed events from the monitor thread. The shared fields activeDownloadId,
 * activeFilePath and monitoring tie these steps together: each new download replaces the active
 * id, which stops any older monitor loop, and cancelDownload clears all three.
 * installDownloadedApk lets the page retry installation later, for instance after the user grants
 * install permission.
 */
package com.welvivik.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Downloads an Android APK through Android DownloadManager and opens
 * Android's system package installer after the APK finishes downloading.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

  /**
   * Used both for the download request and for the installer intent, so the installer treats the
   * file as a package archive.
   */
  private static final String APK_MIME_TYPE
    = "application/vnd.android.package-archive";

  private DownloadManager downloadManager;
  /**
   * Read by the monitor thread on every pass, hence volatile; -1 means no download is active.
   */
  private volatile long activeDownloadId = -1;
  /**
   * Cleared by cancelDownload to stop the monitor loop; a monitor clears it on exit only while its
   * own download is still the active one.
   */
  private volatile boolean monitoring = false;
  /**
   * Remembered so that installDownloadedApk can be called without a path.
   */
  private String activeFilePath = null;

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String url = call.getString("url");
    String requestedFileName = call.getString(
      "fileName",
      "Pari567-update.apk"
    );

    if (url == null || url.trim().isEmpty()) {
      call.reject("APK download URL is required.");
      return;
    }

    // Example: "new build!.APK" becomes "new_build_.APK" and keeps its case, while "notes.txt"
    // becomes "notes.txt.apk".
    String fileName = sanitizeFileName(requestedFileName);
    Context context = getContext();

    try {
      File downloadsDirectory = context.getExternalFilesDir(
        Environment.DIRECTORY_DOWNLOADS
      );
      if (downloadsDirectory == null) {
        call.reject("Unable to access the app download directory.");
        return;
      }

      File destinationFile = new File(downloadsDirectory, fileName);
      // Removes an older file of the same name first, so the path returned to the caller is the
      // file this download writes.
      if (destinationFile.exists() && !destinationFile.delete()) {
        call.reject("Unable to remove the previous update file.");
        return;
      }

      downloadManager = (DownloadManager) context.getSystemService(
        Context.DOWNLOAD_SERVICE
      );
      if (downloadManager == null) {
        call.reject("Android DownloadManager is unavailable.");
        return;
      }

      DownloadManager.Request request = new DownloadManager.Request(
        Uri.parse(url)
      );
      request.setTitle("Pari567 Update");
      request.setDescription("Downloading the latest version...");
      request.setMimeType(APK_MIME_TYPE);
      request.setAllowedOverMetered(true);
      request.setAllowedOverRoaming(true);
      request.setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
      );
      // Uses the same app-specific downloads directory as destinationFile above, so activeFilePath
      // matches where DownloadManager writes.
      request.setDestinationInExternalFilesDir(
        context,
        Environment.DIRECTORY_DOWNLOADS,
        fileName
      );

      // Replacing the id here makes any monitor still polling an earlier download leave its loop
      // on its next check.
      activeDownloadId = downloadManager.enqueue(request);
      activeFilePath = destinationFile.getAbsolutePath();

      JSObject resultData = new JSObject();
      resultData.put("downloadId", activeDownloadId);
      resultData.put("filePath", activeFilePath);
      // Resolves before monitoring starts; everything after the enqueue is reported only through
      // listener events.
      call.resolve(resultData);
      startProgressMonitor(activeDownloadId, destinationFile);
    } catch (Exception error) {
      call.reject("Unable to start APK download.", error);
    }
  }

  /**
   * Replaces every character other than ASCII letters, digits, dot, underscore and hyphen with an
   * underscore. It then appends .apk unless the name already ends with it in any case; a null name
   * gets the default.
   */
  private String sanitizeFileName(String value) {
    String safeName = value == null
      ? "Pari567-update.apk"
      : value.replaceAll("[^a-zA-Z0-9._-]", "_");

    if (!safeName.toLowerCase().endsWith(".apk")) {
      safeName = safeName + ".apk";
    }

    return safeName;
  }

  private void startProgressMonitor(
    long downloadId,
    File destinationFile
  ) {
    monitoring = true;

    new Thread(() -> {
      boolean finished = false;
      // Polls until the download ends, cancelDownload clears monitoring, or a newer download takes
      // over activeDownloadId.
      while (monitoring && downloadId == activeDownloadId && !finished) {
        DownloadManager.Query query = new DownloadManager.Query()
          .setFilterById(downloadId);

        try (Cursor cursor = downloadManager.query(query)) {
          // A missing record ends monitoring with a failure event whose reason is -1.
          if (cursor == null || !cursor.moveToFirst()) {
            sendFailure(downloadId, "Download record was not found.", -1);
            finished = true;
            continue;
          }

          // A missing status column falls back to STATUS_FAILED, so the download is treated as
          // failed rather than polled forever.
          int status = getIntColumn(
            cursor,
            DownloadManager.COLUMN_STATUS,
            DownloadManager.STATUS_FAILED
          );
          long downloadedBytes = getLongColumn(
            cursor,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            0
          );
          long totalBytes = getLongColumn(
            cursor,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            -1
          );

          // Stays 0 while the total size is unknown (-1); otherwise, for example, 2,500,000 of
          // 10,000,000 bytes gives 25, capped at 100.
          int progress = 0;
          if (totalBytes > 0) {
            progress = (int) Math.min(100, (downloadedBytes * 100L) / totalBytes);
          }

          JSObject progressData = new JSObject();
          progressData.put("downloadId", downloadId);
          progressData.put("downloadedBytes", downloadedBytes);
          progressData.put("totalBytes", totalBytes);
          progressData.put("progress", progress);
          notifyListeners("downloadProgress", progressData);

          if (status == DownloadManager.STATUS_SUCCESSFUL) {
            finished = true;
            JSObject completeData = new JSObject();
            completeData.put("downloadId", downloadId);
            completeData.put("filePath", destinationFile.getAbsolutePath());
            notifyListeners("downloadComplete", completeData);
            // The installer or settings screen is started on the UI thread when an activity is
            // attached.
            if (getActivity() != null) {
              getActivity().runOnUiThread(() -> openInstaller(destinationFile));
            } else {
              openInstaller(destinationFile);
            }
          } else if (status == DownloadManager.STATUS_FAILED) {
            finished = true;
            int reason = getIntColumn(cursor, DownloadManager.COLUMN_REASON, -1);
            sendFailure(downloadId, "Android DownloadManager failed.", reason);
          }
        } catch (Exception error) {
          finished = true;
          sendFailure(downloadId, error.getMessage(), -1);
        }

        if (!finished) {
          try {
            // Waits 500 ms between queries; an interrupt restores the thread's flag and stops the
            // loop.
            Thread.sleep(500);
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            finished = true;
          }
        }
      }

      // Leaves the flag alone if a newer download has already started its own monitor.
      if (downloadId == activeDownloadId) {
        monitoring = false;
      }
    }).start();
  }

  private int getIntColumn(
    Cursor cursor,
    String columnName,
    int fallback
  ) {
    // getColumnIndex returns -1 for an absent column, in which case the fallback is returned.
    int columnIndex = cursor.getColumnIndex(columnName);
    return columnIndex >= 0 ? cursor.getInt(columnIndex) : fallback;
  }

  private long getLongColumn(
    Cursor cursor,
    String columnName,
    long fallback
  ) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return columnIndex >= 0 ? cursor.getLong(columnIndex) : fallback;
  }

  /**
   * A null message, such as from an exception without one, is replaced by a default. reason
   * carries DownloadManager's COLUMN_REASON value, or -1 when none applies.
   */
  private void sendFailure(long downloadId, String message, int reason) {
    JSObject failureData = new JSObject();
    failureData.put("downloadId", downloadId);
    failureData.put(
      "message",
      message == null ? "Update download failed." : message
    );
    failureData.put("reason", reason);
    notifyListeners("downloadFailed", failureData);
  }

  private void openInstaller(File apkFile) {
    Context context = getContext();

    if (!apkFile.exists()) {
      sendInstallFailure("Downloaded APK file was not found.");
      return;
    }

    // From Android 8.0 the app needs the user's permission to install packages. Without it, the
    // settings page for this app opens and the installer is not launched.
    // installPermissionRequired then carries the path so the page can call installDownloadedApk
    // afterwards.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && !context
        .getPackageManager()
        .canRequestPackageInstalls()
    ) {
      Intent permissionIntent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse(
          "package:" + context.getPackageName()
        )
      );
      permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(permissionIntent);

      JSObject permissionData = new JSObject();
      permissionData.put("required", true);
      permissionData.put("filePath", apkFile.getAbsolutePath());
      notifyListeners("installPermissionRequired", permissionData);
      return;
    }

    try {
      // The authority must match a FileProvider declared for this package, and the file must lie
      // under one of its configured paths. Otherwise getUriForFile throws, which is reported as
      // installFailed.
      Uri apkUri = FileProvider.getUriForFile(
        context,
        context.getPackageName() + ".fileprovider",
        apkFile
      );

      Intent installIntent = new Intent(Intent.ACTION_VIEW);
      installIntent.setDataAndType(
        apkUri,
        APK_MIME_TYPE
      );
      // The read grant lets the installer open the content URI; NEW_TASK allows starting it from a
      // plain context.
      installIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
      context.startActivity(installIntent);
    } catch (Exception error) {
      sendInstallFailure(error.getMessage());
    }
  }

  private void sendInstallFailure(String message) {
    JSObject failureData = new JSObject();
    failureData.put(
      "message",
      message == null
        ? "Unable to open the Android installer."
        : message
    );
    notifyListeners("installFailed", failureData);
  }

  @PluginMethod
  public void installDownloadedApk(PluginCall call) {
    // An empty or missing filePath falls back to the path of the last download started here.
    String filePath = call.getString("filePath");
    if (filePath == null || filePath.trim().isEmpty()) {
      filePath = activeFilePath;
    }

    if (filePath == null || filePath.trim().isEmpty()) {
      call.reject("Downloaded APK path is required.");
      return;
    }

    File apkFile = new File(filePath);
    if (!apkFile.exists()) {
      call.reject("Downloaded APK file was not found.");
      return;
    }

    // The call resolves even when the installer does not open; those outcomes arrive as
    // installPermissionRequired or installFailed events.
    openInstaller(apkFile);
    call.resolve();
  }

  @PluginMethod
  public void cancelDownload(PluginCall call) {
    if (downloadManager != null && activeDownloadId != -1) {
      // DownloadManager.remove cancels the download and deletes its file; resetting the id
      // afterwards also ends the monitor loop.
      downloadManager.remove(activeDownloadId);
    }
    monitoring = false;
    activeDownloadId = -1;
    activeFilePath = null;
    call.resolve();
  }
}
