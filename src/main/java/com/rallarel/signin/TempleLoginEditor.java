/*
 * Shows a single-line account or password dialog on the UI thread and lets another thread poll for
 * the outcome. open returns at once after posting show. The caller then watches status() and, once
 * it reads 1, collects the text with take(). state starts at 0 (open) and moves to 1 (committed),
 * 2 (cancelled, dismissed or closed) or 3 (the dialog could not be built). The 1 and 2 transitions
 * only happen from 0, so the first one wins. close() cancels and dismisses from any thread.
 */
package com.rallarel.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public final class TempleLoginEditor {
  private final Activity activity;
  /**
   * Volatile because it is written on the UI thread and read by status() on the polling thread.
   */
  private volatile int state;
  /**
   * Holds the text only between commit and take; take clears it afterwards.
   */
  private String result;
  private AlertDialog dialog;
  public static TempleLoginEditor open(Activity activity, boolean password,
      String value, int maximum) {
    TempleLoginEditor editor = new TempleLoginEditor(activity);
    activity.runOnUiThread(() -> editor.show(password, value, maximum));
    return editor;
  }
  private TempleLoginEditor(Activity activity) {
    this.activity = activity;
  }
  private void show(boolean password, String value, int maximum) {
    // If close ran before this posted call, or the activity is going away, the editor ends as
    // cancelled without showing anything.
    if (state != 0 || activity.isFinishing()
        || activity.isDestroyed()) {
      state = 2;
      return;
    }
    try {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
      input.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
          : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
          | InputType.TYPE_CLASS_TEXT);
      input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
          | EditorInfo.IME_ACTION_DONE
          | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
      // TextView filters also apply to setText, so the length cap trims an initial value that is
      // longer than maximum as well as typed or pasted input.
      input.setFilters(new InputFilter[] {
          new InputFilter.LengthFilter(maximum)});
    input.setText(value);
    input.setSelection(input.length());
    input.setHint(password ? "输入密码" : "输入账号");
      int padding = Math.round(24 * activity.getResources()
          .getDisplayMetrics().density);
      FrameLayout frame = new FrameLayout(activity);
      frame.setPadding(padding, padding / 3, padding, 0);
      frame.addView(input, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    dialog = new AlertDialog.Builder(activity)
          .setTitle(password ? "密码" : "内测账号")
          .setView(frame)
        .setPositiveButton("完成",
              (unused, item) -> commit(input))
        .setNegativeButton("取消", (unused, item) -> {})
        .create();
      // Any dismissal without a prior commit counts as cancelled, whether by Cancel, back or
      // touching outside. The Done button's listener runs before the dialog dismisses itself, so
      // state is already 1 on that path.
      dialog.setOnDismissListener(unused -> {
        if (state == 0) state = 2;
        dialog = null;
    });
    dialog.setOnShowListener(unused -> {
      input.requestFocus();
        // Posted so the keyboard request runs once the window has focus. It is skipped if the
        // editor has already finished.
        input.post(() -> {
          if (!input.hasWindowFocus() || state != 0) return;
          InputMethodManager manager = (InputMethodManager)
              activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
          if (manager != null) {
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
          }
        });
    });
      input.setOnEditorActionListener((unused, id, event) -> {
        // A hardware Enter arrives as both a down and an up event. Only the up commits, but the
        // down is also consumed so it does not travel elsewhere. The IME Done action, with no
        // Enter event, commits at once.
        boolean enter = event != null
            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (id != EditorInfo.IME_ACTION_DONE && !enter) return false;
        if (!enter || event.getAction() == KeyEvent.ACTION_UP) {
          commit(input);
          if (dialog != null) dialog.dismiss();
        }
        return true;
      });
      dialog.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      if (password) {
        // FLAG_SECURE keeps the password dialog out of screenshots and the recent-apps preview.
        dialog.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SECURE);
      }
      // Shows the keyboard again whenever the dialog window regains focus while still open, such
      // as after returning from another app.
      input.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
        if (!focused || state != 0) return;
        input.post(() -> {
          InputMethodManager manager = (InputMethodManager)
              activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
          if (manager != null && input.hasFocus()) {
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
          }
        });
      });
    dialog.show();
    } catch (RuntimeException error) {
      state = 3;
      if (dialog != null && dialog.isShowing()) dialog.dismiss();
      dialog = null;
    }
  }
  /**
   * result is set before state becomes 1, so a poller that sees 1 finds the text in take. A second
   * commit, such as the Enter key followed by the button, is ignored.
   */
  private synchronized void commit(EditText input) {
    if (state != 0) return;
    result = input.getText().toString();
    state = 1;
  }
  public int status() {
    return state;
  }
  /**
   * Returns null if nothing was committed or the text was already taken.
   */
  public synchronized String take() {
    String value = result;
    result = null;
    return value;
  }
  public void close() {
    // Runs on the UI thread, so it is ordered after show. A close posted before show makes show
    // end early through state 2.
    activity.runOnUiThread(() -> {
      if (state == 0) state = 2;
      if (dialog != null && dialog.isShowing()) dialog.dismiss();
    });
  }
}
