/*
 * Finds the activity's content view and its first child, and registers a KeyboardInsetsListener on
 * the root view to follow the keyboard. show and hide go through InputMethodManager using the
 * focused view. While the keyboard is up, resizeChildOfContent sets the first child's height to
 * the visible area, and sets it back to MATCH_PARENT when the keyboard goes away. It keeps the
 * last height applied so that a repeat value causes no new layout.
 */
package com.capacitorjs.plugins.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

public class Keyboard {

  private final AppCompatActivity activity;
  private final View rootView;
  private final View childOfContent;
  private KeyboardHolder listener;
  /**
   * Holds the last height written to the child. It starts at 0, so the first call with any other
   * value always applies it.
   */
  private int usableHeightPrevious;

  public Keyboard(AppCompatActivity activity, boolean resizeOnFullScreen) {
    this.activity = activity;
    FrameLayout content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    rootView = content.getRootView();
    childOfContent = content.getChildAt(0);
    // The IME insets animation reports the keyboard events.
    ViewCompat.setWindowInsetsAnimationCallback(rootView, new KeyboardInsetsListener(this, activity, resizeOnFullScreen));
  }

  void setKeyboardEventListener(KeyboardHolder listener) {
    this.listener = listener;
  }

  void show() {
    imm().showSoftInput(activity.getCurrentFocus(), 0);
  }

  /** False when no view has focus, so there is no keyboard to close. */
  boolean hide() {
    View focus = activity.getCurrentFocus();
    if (focus == null) {
      return false;
    }
    imm().hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    return true;
  }

  private InputMethodManager imm() {
    return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  static KeyboardHolder getListener(Keyboard keyboard) {
    return keyboard.listener;
  }

  static View getRootView(Keyboard keyboard) {
    return keyboard.rootView;
  }

  /** Fits the page above the keyboard when the window is full screen (resizeOnFullScreen). */
  @SuppressWarnings("deprecation")
  static void resizeChildOfContent(Keyboard keyboard, boolean shown) {
    Rect r = new Rect();
    keyboard.childOfContent.getWindowVisibleDisplayFrame(r);
    boolean overlays = (keyboard.activity.getWindow().getDecorView().getSystemUiVisibility()
        & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    // Example: a visible frame from top 80 to bottom 1200 gives 1200 when the layout runs under
    // the status bar, since the child then starts at the screen top, and 1120 otherwise.
    int usableHeight = shown ? (overlays ? r.bottom : r.height()) : FrameLayout.LayoutParams.MATCH_PARENT;
    if (keyboard.usableHeightPrevious != usableHeight) {
      keyboard.childOfContent.getLayoutParams().height = usableHeight;
      keyboard.childOfContent.requestLayout();
      keyboard.usableHeightPrevious = usableHeight;
    }
  }
}
