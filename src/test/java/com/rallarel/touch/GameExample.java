/*
 * Runs the helpers in the order game code would: read the saved sign-in, open the account editor
 * on it, wait for the commit, then save the text and read it back. It then captures one microphone
 * frame and asks for an update install when no file has been downloaded. Each step prints its
 * result instead of asserting it.
 */
package com.rallarel.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.rallarel.signin.TempleCredentialStore;
import com.rallarel.signin.TempleLoginEditor;
import com.rallarel.updates.TempleUpdateProvider;
import com.rallarel.voice.TeaMicrophone;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's game code calling the helpers, with Robolectric as the phone. Not part of the test
 * run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
  @Test public void run() throws Exception {
    // The host's part: the device's key store and the app's Activity.
    Security.addProvider(new AndroidKeyStoreProvider());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    String saved = TempleCredentialStore.read(activity);
    System.out.println("saved sign-in: \"" + saved + "\"");
    // This is not a password editor; it is prefilled with the saved text, which is empty on a
    // first run, and capped at 32 characters.
    TempleLoginEditor editor = TempleLoginEditor.open(activity, false, saved, 32);
    shadowOf(Looper.getMainLooper()).idle();
    // The player's part: types an account and presses 完成.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.getWindow().getDecorView().findFocus()).setText("player42");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    while (editor.status() == 0) shadowOf(Looper.getMainLooper()).idle();
    String account = editor.take();
    System.out.println("editor status " + editor.status() + ", account \"" + account + "\"");
    TempleCredentialStore.write(activity, account);
    System.out.println("saved, read back: \"" + TempleCredentialStore.read(activity) + "\"");

    TeaMicrophone microphone = new TeaMicrophone();
    System.out.println("microphone start: " + microphone.start());
    int ready;
    // Spins until poll leaves 0: 1 means a full frame is in samples(), and -1 means capture has
    // ended.
    while ((ready = microphone.poll()) == 0) {}
    System.out.println("poll: " + ready + ", frame of " + microphone.samples().length + " samples");
    microphone.close();

    System.out.println("update APK goes in " + TempleUpdateProvider.cacheDirectory(activity)
        + "/temple-update.apk");
    // openInstaller needs a version above the installed one; with no downloaded file it answers
    // "invalid".
    long next = TempleUpdateProvider.installedVersion(activity) + 1;
    System.out.println("openInstaller(" + next + ") with no file: "
        + TempleUpdateProvider.openInstaller(activity, next));
  }
}
