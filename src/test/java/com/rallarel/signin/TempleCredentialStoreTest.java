/*
 * Checks TempleCredentialStore's round trip of a saved sign-in text through one file in the app's
 * no-backup directory. The tests cover reading the text back, the file's size, that the plain
 * bytes never appear in it, deletion on empty text, and the failures after a lost key, a cut file
 * or a flipped bit.
 */
package com.rallarel.signin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempleCredentialStoreTest {
  private Context context;
  private File file;

  @Before public void setUp() {
    // Without this in-memory provider named AndroidKeyStore, the store's key calls would have
    // nothing to resolve to under Robolectric.
    Security.addProvider(new AndroidKeyStoreProvider());
    context = RuntimeEnvironment.getApplication();
    file = new File(context.getNoBackupFilesDir(), "temple-sign-in.v1");
  }

  @Test public void savedTextReadsBackAndIsEncrypted() throws Exception {
    for (String text : new String[] {"player42", "内测账号玩家"}) {
      TempleCredentialStore.write(context, text);
      assertEquals(text, TempleCredentialStore.read(context));
      byte[] stored = Files.readAllBytes(file.toPath());
      // The expected size is 12 bytes plus the text's UTF-8 length plus 16. "player42" gives
      // 12+8+16 = 36, and the six Chinese characters, three bytes each, give 12+18+16 = 46.
      assertEquals(12 + text.getBytes(UTF_8).length + 16, stored.length);
      // ISO-8859-1 maps each byte to one char, so this substring search looks for the raw UTF-8
      // bytes inside the file.
      assertFalse(new String(stored, ISO_8859_1).contains(
          new String(text.getBytes(UTF_8), ISO_8859_1)));
    }
  }

  @Test public void emptyMeansNothingSaved() throws Exception {
    assertEquals("", TempleCredentialStore.read(context));
    TempleCredentialStore.write(context, "player42");
    TempleCredentialStore.write(context, "");
    assertFalse(file.exists());
    assertEquals("", TempleCredentialStore.read(context));
  }

  @Test public void unreadableSavesThrow() throws Exception {
    TempleCredentialStore.write(context, "player42");
    AndroidKeyStoreProvider.KEYS.clear();
    assertThrows(GeneralSecurityException.class, () -> TempleCredentialStore.read(context));
    TempleCredentialStore.write(context, "player42");
    byte[] stored = Files.readAllBytes(file.toPath());
    // 27 bytes is one short of 12 + 16, the size that even an empty text would need.
    Files.write(file.toPath(), Arrays.copyOf(stored, 27));
    assertThrows(GeneralSecurityException.class, () -> TempleCredentialStore.read(context));
    // stored still holds the full 36 bytes, so this writes back a whole file with one bit changed
    // past the 12-byte prefix.
    stored[20] ^= 1;
    Files.write(file.toPath(), stored);
    assertThrows(GeneralSecurityException.class, () -> TempleCredentialStore.read(context));
  }
}
