/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a
 * java.security.Provider named "AndroidKeyStore" holding keys in memory by alias. It offers only
 * what TempleCredentialStore calls: KeyStore load and getKey, and an AES KeyGenerator that takes a
 * KeyGenParameterSpec, makes a random key of its size and stores it under its alias. KEYS is open
 * so a test can delete a key. Register it with Security.addProvider inside Robolectric.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  public static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }
    @Override protected void engineInit(SecureRandom random) { throw Store.unused(); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw Store.unused(); }
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  /** Only load and getKey are called; the rest is there because KeyStoreSpi demands it. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
    @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
    @Override public Date engineGetCreationDate(String alias) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw unused();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw unused();
    }
    @Override public void engineDeleteEntry(String alias) { throw unused(); }
    @Override public Enumeration<String> engineAliases() { throw unused(); }
    @Override public boolean engineContainsAlias(String alias) { throw unused(); }
    @Override public int engineSize() { throw unused(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
    private static UnsupportedOperationException unused() {
      return new UnsupportedOperationException("Not used by TempleCredentialStore");
    }
  }
}
