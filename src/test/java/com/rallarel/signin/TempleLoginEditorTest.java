/*
 * Drives TempleLoginEditor's dialog through Robolectric: each test opens it on a set-up Activity,
 * finds the dialog and its focused field, then acts as the player. status() reads 0 while the
 * dialog is open, 1 after a commit and 2 after a cancel of any kind. take() hands over the
 * committed text once and returns null after that.
 */
package com.rallarel.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TempleLoginEditorTest {
  private Activity activity;
  private TempleLoginEditor editor;
  private AlertDialog dialog;
  private EditText input;

  @Before public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Idling the main looper runs posted work so the dialog is showing before the latest AlertDialog
   * is fetched; the field is whichever view holds focus in its window.
   */
  private void open(boolean password, String value, int maximum) {
    editor = TempleLoginEditor.open(activity, password, value, maximum);
    idle();
    dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    input = (EditText) dialog.getWindow().getDecorView().findFocus();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void accountDialogCommitsTypedText() {
    open(false, "player41", 32);
    assertEquals("内测账号", shadowOf(dialog).getTitle().toString());
    assertEquals("输入账号", input.getHint().toString());
    assertEquals("player41", input.getText().toString());
    input.setText("player42");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, editor.status());
    assertEquals("player42", editor.take());
    assertNull(editor.take());
    assertFalse(dialog.isShowing());
  }

  @Test public void imeDoneAndEnterUpCommit() {
    open(false, "player42", 32);
    // IME Done commits at once, without idling the looper.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(1, editor.status());
    assertEquals("player42", editor.take());
    open(false, "player43", 32);
    // Enter commits on key up only; the down event leaves status at 0.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals(0, editor.status());
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals(1, editor.status());
    assertEquals("player43", editor.take());
  }

  @Test public void cancelDismissCloseAndFinishingEndCancelled() {
    open(false, "player42", 32);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(2, editor.status());
    assertNull(editor.take());
    open(false, "player42", 32);
    // Dismissing the dialog other than by its buttons also ends as a cancel.
    dialog.dismiss();
    idle();
    assertEquals(2, editor.status());
    open(false, "player42", 32);
    editor.close();
    idle();
    assertEquals(2, editor.status());
    assertFalse(dialog.isShowing());
    AlertDialog last = dialog;
    // Once the Activity is finishing, open ends cancelled at once and shows no new dialog, so the
    // latest dialog is still the old one.
    activity.finish();
    open(false, "player42", 32);
    assertEquals(2, editor.status());
    assertSame(last, dialog);
  }

  @Test public void passwordDialogIsHiddenAndSecure() {
    open(true, "", 32);
    assertEquals("密码", shadowOf(dialog).getTitle().toString());
    // A password editor hides the typed text and sets FLAG_SECURE on its window, which keeps its
    // content out of screenshots.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        input.getInputType());
    assertTrue((dialog.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test public void maximumCutsValueAndTypedText() {
    // A maximum of 6 cuts both the starting value "player42" and text appended later down to
    // "player".
    open(false, "player42", 6);
    assertEquals("player", input.getText().toString());
    input.setText("p");
    input.getText().append("layer42");
    assertEquals("player", input.getText().toString());
  }
}
