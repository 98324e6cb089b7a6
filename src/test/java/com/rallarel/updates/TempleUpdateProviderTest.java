/*
 * Tests TempleUpdateProvider with Robolectric's package manager playing the host: the installed
 * app is version 41, signed by a1 and b2. offer() sets what the package manager reports for the
 * downloaded file's path. The tests step through the words openInstaller returns: "invalid" for a
 * wrong file, "signature" for other signers, "permission" when installs can't be requested and
 * "started". The last test reads the file through the provider as a read-only content source.
 */
package com.rallarel.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TempleUpdateProviderTest {
  private static final String APP = "com.rallarel.touch";
  /**
   * This is the one name the provider serves; a different path or authority is rejected.
   */
  private static final Uri APK =
      Uri.parse("content://com.rallarel.touch.templeupdates/temple-update.apk");
  private Activity activity;
  private ShadowPackageManager packages;
  private PackageInfo installed;
  private File file;

  @Before public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    packages = shadowOf(activity.getPackageManager());
    installed = packages.getInternalMutablePackageInfo(APP);
    installed.setLongVersionCode(41);
    installed.signingInfo = signedBy("a1", "b2");
    // The path where archive info is registered and from which the provider serves, inside the
    // provider's cache directory.
    file = new File(TempleUpdateProvider.cacheDirectory(activity), "temple-update.apk");
  }

  private static SigningInfo signedBy(String... hex) {
    SigningInfo info = new SigningInfo();
    // Signature(String) parses hex text, so "a1" and "b2" become one-byte signatures.
    shadowOf(info).setSignatures(Arrays.stream(hex).map(Signature::new).toArray(Signature[]::new));
    return info;
  }

  /** Sets what the host reads from the downloaded file, then asks for the update to version. */
  private String offer(String packageName, long code, SigningInfo signers, long version) {
    PackageInfo downloaded = new PackageInfo();
    downloaded.packageName = packageName;
    downloaded.setLongVersionCode(code);
    downloaded.signingInfo = signers;
    // openInstaller is answered from this registration; the offer tests never write the file
    // itself.
    packages.setPackageArchiveInfo(file.getAbsolutePath(), downloaded);
    return TempleUpdateProvider.openInstaller(activity, version);
  }

  @Test public void cacheDirectoryAndInstalledVersion() throws Exception {
    assertEquals(new File(activity.getCacheDir(), "temple-update").getAbsolutePath(),
        TempleUpdateProvider.cacheDirectory(activity));
    assertEquals(41, TempleUpdateProvider.installedVersion(activity));
  }

  @Test public void mismatchedFilesAreInvalid() {
    // No archive info is registered for the path here, so the file reads as absent.
    assertEquals("invalid", TempleUpdateProvider.openInstaller(activity, 42));
    // Each case breaks one rule against a request: another package, a version code of 43 that
    // differs from the requested 42, and a request of 41 that is not above the installed 41.
    assertEquals("invalid", offer("com.other", 42, signedBy("a1", "b2"), 42));
    assertEquals("invalid", offer(APP, 43, signedBy("a1", "b2"), 42));
    assertEquals("invalid", offer(APP, 41, signedBy("a1", "b2"), 41));
  }

  @Test public void otherOrMissingSignersAreRefused() {
    // Signers are compared as a set: a1,c3 fails while b2,a1 later passes. A missing or empty
    // signer list fails too, even when the installed list is also empty.
    assertEquals("signature", offer(APP, 42, signedBy("a1", "c3"), 42));
    assertEquals("signature", offer(APP, 42, null, 42));
    installed.signingInfo = signedBy();
    assertEquals("signature", offer(APP, 42, signedBy(), 42));
  }

  @Test public void passingFileWithoutInstallPermissionOpensTheSetting() {
    packages.setCanRequestPackageInstalls(false);
    // Without install permission, the app opens the unknown-sources setting for its own package
    // instead of the installer.
    assertEquals("permission", offer(APP, 42, signedBy("b2", "a1"), 42));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals(Uri.parse("package:" + APP), started.getData());
  }

  @Test public void passingFileStartsTheInstaller() {
    packages.setCanRequestPackageInstalls(true);
    assertEquals("started", offer(APP, 42, signedBy("b2", "a1"), 42));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(APK, started.getData());
    assertEquals("application/vnd.android.package-archive", started.getType());
    // The installer gets the content URI both as data and as ClipData, with a read grant, so it
    // can open the file through this provider.
    assertEquals(APK, started.getClipData().getItemAt(0).getUri());
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test public void providerServesOnlyTheUpdateReadOnly() throws Exception {
    byte[] bytes = {1, 2, 3, 4, 5};
    // The cache directory may not exist yet, so it is created before the file is written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    ContentResolver resolver = activity.getContentResolver();
    try (InputStream in = resolver.openInputStream(APK)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("temple-update.apk",
          cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    // An unknown column comes back null rather than failing, and the requested columns keep their
    // order.
    try (Cursor cursor = resolver.query(APK, new String[] {OpenableColumns.SIZE, "other"},
        null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(5, cursor.getLong(0));
      assertNull(cursor.getString(1));
    }
    // Opening the file for writing fails, so it is served read-only.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK));
    assertThrows(IllegalArgumentException.class, () -> resolver.getType(
        Uri.parse("content://com.rallarel.touch.templeupdates/other.apk")));
    try (ContentProviderClient client = resolver.acquireContentProviderClient(APK)) {
      // The resolver would not route another authority to this provider, so the provider object is
      // called directly to check that it rejects one.
      assertThrows(IllegalArgumentException.class, () -> client.getLocalContentProvider().getType(
          Uri.parse("content://com.other.templeupdates/temple-update.apk")));
    }
    // Rows can't be inserted, updated or deleted.
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(APK, new ContentValues()));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.update(APK, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
  }
}
