/*
 * Keeps one UTF-8 string encrypted on disk with an AES-256-GCM key held in the Android Keystore
 * under a fixed alias. write creates the key on first use, encrypts with a fresh IV and stores the
 * IV ahead of the ciphertext; read looks the key up, splits the file at the IV length and
 * decrypts. An empty payload deletes the file, and a missing file reads back as "", so both
 * methods treat the empty string as nothing stored. Both are synchronized on the class, so a read
 * never overlaps a write.
 */
package com.rallarel.signin;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class TempleCredentialStore {
  private static final String KEY_ALIAS = "TempleSignIn.v1";
  private static final int IV_BYTES = 12;
  private TempleCredentialStore() {}
  /**
   * The file lives in the no-backup directory, so the ciphertext is not copied off the device away
   * from the Keystore key that opens it.
   */
  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(),
        "temple-sign-in.v1"));
  }
  /**
   * With create false this only looks up the alias and may return null. With create true, a
   * missing key is generated as a 256-bit GCM key with no padding, which matches the cipher string
   * used by read and write.
   */
  private static SecretKey key(boolean create)
      throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey result = (SecretKey) store.getKey(KEY_ALIAS, null);
    if (result != null || !create) return result;
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT
            | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }
  public static synchronized String read(Context context)
      throws GeneralSecurityException, IOException {
    AtomicFile stored = file(context);
    byte[] bytes;
    try {
      bytes = stored.readFully();
    } catch (FileNotFoundException ignored) {
      // No file means nothing was saved, and the caller gets the same empty string that write uses
      // to clear.
      return "";
    }
    // A file that is present but whose key is missing is reported as an error rather than as
    // empty.
    SecretKey key = key(false);
    // Stored layout: IV followed by ciphertext with a 16-byte GCM tag.
    if (key == null || bytes.length < IV_BYTES + 16) {
      throw new GeneralSecurityException("Saved sign-in unavailable");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length matches the 16 bytes checked above, and doFinal throws if the tag
    // does not verify.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
        128, bytes, 0, IV_BYTES));
    return new String(cipher.doFinal(bytes, IV_BYTES,
        bytes.length - IV_BYTES), StandardCharsets.UTF_8);
  }
  public static synchronized void write(Context context, String payload)
      throws GeneralSecurityException, IOException {
    AtomicFile stored = file(context);
    if (payload.isEmpty()) {
      stored.delete();
      return;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the Keystore cipher picks a random 12-byte one. getIV returns it below,
    // and it must be written first so read can find it.
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    byte[] encrypted = cipher.doFinal(
        payload.getBytes(StandardCharsets.UTF_8));
    // AtomicFile writes to a side file and only replaces the old one in finishWrite, so a failed
    // write leaves the previous sign-in intact. failWrite throws the partial file away.
    FileOutputStream out = stored.startWrite();
    try {
      out.write(cipher.getIV());
      out.write(encrypted);
      stored.finishWrite(out);
    } catch (IOException error) {
      stored.failWrite(out);
      throw error;
    }
  }
}
