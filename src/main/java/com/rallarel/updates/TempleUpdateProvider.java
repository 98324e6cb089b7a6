/*
 * Checks a downloaded APK in the app cache against the installed app and, if it passes, hands it
 * to the system installer through this provider. openInstaller reads both package infos with
 * signing data. It rejects the file unless it has the same package name, exactly the expected
 * version, a version above the installed one and the same set of signers. Then, on the UI thread,
 * it either sends the user to the unknown-sources setting or starts the installer with a content
 * URI. The provider side serves that one URI read-only, reports its fixed name and size, and
 * refuses every write. Results are short status words rather than exceptions.
 */
package com.rallarel.updates;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;

public final class TempleUpdateProvider extends ContentProvider {
  private static final String APK_NAME = "temple-update.apk";
  private static final String APK_TYPE =
      "application/vnd.android.package-archive";
  public static String cacheDirectory(Context context) {
    return new File(context.getCacheDir(), "temple-update").getAbsolutePath();
  }
  /**
   * The only file the provider will serve; the update has to be placed under cacheDirectory with
   * this name.
   */
  private static File readyApk(Context context) {
    return new File(cacheDirectory(context), APK_NAME);
  }
  /**
   * getLongVersionCode exists from API 28; before that only the int versionCode is available.
   */
  private static long versionCode(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return packageInfo.getLongVersionCode();
    return packageInfo.versionCode;
  }
  @SuppressWarnings("deprecation")
  private static Signature[] signers(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) return null;
      return packageInfo.signingInfo.getApkContentsSigners();
    }
    return packageInfo.signatures;
  }
  public static long installedVersion(Context context)
      throws PackageManager.NameNotFoundException {
    return versionCode(context.getPackageManager().getPackageInfo(
        context.getPackageName(), 0));
  }
  public static String openInstaller(Activity activity, long version) {
    try {
      PackageManager packageManager = activity.getPackageManager();
      String packageName = activity.getPackageName();
      int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo installed = packageManager.getPackageInfo(packageName,
          signatureFlags);
      PackageInfo downloaded = packageManager.getPackageArchiveInfo(
          readyApk(activity).getAbsolutePath(), signatureFlags);
      // Example: with installed version 41 and version 42 requested, a file whose own code is 42
      // passes. A file coded 41 or 43, or any request for 41 or lower, returns invalid.
      if (downloaded == null || !packageName.equals(
          downloaded.packageName) || versionCode(downloaded) != version
          || version <= versionCode(installed)) return "invalid";
      Signature[] installedSigners = signers(installed);
      Signature[] downloadedSigners = signers(downloaded);
      // Signers are compared as sets, so order does not matter but every certificate must match on
      // both sides. An installed app with no signers never passes.
      if (installedSigners == null || installedSigners.length == 0
          || downloadedSigners == null
          || !new HashSet<>(Arrays.asList(
          installedSigners)).equals(new HashSet<>(
          Arrays.asList(downloadedSigners)))) return "signature";
      // Read once on the calling thread, so the returned status matches the branch the UI-thread
      // code takes.
      boolean canInstall = packageManager.canRequestPackageInstalls();
      activity.runOnUiThread(() -> {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
        // Without permission, the user is sent to this app's unknown-sources setting. Nothing is
        // installed on this path, so a later call is needed.
        if (!canInstall) {
          activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + packageName)));
          return;
        }
        // The authority must equal what checkedFile accepts: the package name plus .templeupdates.
        Uri contentUri = Uri.parse("content://" + packageName + ".templeupdates/"
            + APK_NAME);
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, APK_TYPE);
        // ClipData carries the URI along with the data field, so the read grant covers it when the
        // intent is delivered.
        install.setClipData(ClipData.newRawUri(APK_NAME, contentUri));
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
        } catch (RuntimeException error) {
          Log.w("TempleUpdate",
              "Android could not open the APK installer", error);
        }
      });
      // started only means the intent was posted. Installer launch failures are logged on the UI
      // thread and do not change this result.
      return canInstall ? "started" : "permission";
    } catch (RuntimeException | PackageManager.NameNotFoundException error) {
      return "failed";
    }
  }
  /**
   * Accepts only the content scheme, the authority of package name plus .templeupdates, and the
   * path /temple-update.apk. Anything else throws, and getType, openFile and query all rely on
   * that to serve no other file.
   */
  private File checkedFile(Uri uri) {
    Context context = getContext();
    if (context == null || !ContentResolver.SCHEME_CONTENT.equals(
          uri.getScheme()) || !(context.getPackageName()
          + ".templeupdates").equals(uri.getAuthority())
        || !("/" + APK_NAME).equals(uri.getPath())) {
      throw new IllegalArgumentException("Unknown APK");
    }
    return readyApk(context);
  }
  @Override public String getType(Uri uri) {
    checkedFile(uri);
    return APK_TYPE;
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only plain "r" is accepted; any other mode gets FileNotFoundException.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(checkedFile(uri),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {
    File file = checkedFile(uri);
    // A null projection gets the default columns, display name and size.
    if (projection == null) projection = new String[] {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    // Columns other than these two are left null in the single row.
    for (int index = 0; index < projection.length; ++index) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
        row[index] = APK_NAME;
      }
      if (OpenableColumns.SIZE.equals(projection[index])) {
        row[index] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }
  /**
   * The provider is read-only, so insert, update and delete all throw.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  @Override public int update(Uri uri, ContentValues values,
      String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  /**
   * Nothing to set up; each call resolves the context and file when it runs.
   */
  @Override public boolean onCreate() {
    return true;
  }
}
