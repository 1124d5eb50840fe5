/*
 * Turns IME inset animations into keyboard events for the KeyboardPlugin listener. onStart sends
 * will-show or will-hide and onEnd sends did-show or did-hide. Both read visibility and height
 * from the root view's insets and convert the height to dp.
 */
package com.capacitorjs.plugins.keyboard;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class KeyboardInsetsListener extends WindowInsetsAnimationCompat.Callback {

  public final Keyboard keyboard;
  public final AppCompatActivity activity;
  public final boolean resizeOnFullScreen;

  public KeyboardInsetsListener(Keyboard keyboard, AppCompatActivity activity, boolean resizeOnFullScreen) {
    // DISPATCH_MODE_STOP keeps these animation callbacks from being dispatched on to the root
    // view's children.
    super(DISPATCH_MODE_STOP);
    this.keyboard = keyboard;
    this.activity = activity;
    this.resizeOnFullScreen = resizeOnFullScreen;
  }

  /**
   * Runs as the animation starts and sends will-show or will-hide; with resizeOnFullScreen set,
   * Keyboard.resizeChildOfContent gets the shown state first.
   */
  @Override
  public WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation,
      WindowInsetsAnimationCompat.BoundsCompat bounds) {
    boolean isKeyboardShown = ViewCompat.getRootWindowInsets(Keyboard.getRootView(keyboard))
        .isVisible(WindowInsetsCompat.Type.ime());
    // The bottom IME inset is the keyboard height in pixels. It is read even when the keyboard is
    // hidden, but then goes unused.
    int keyboardHeightInPx = ViewCompat.getRootWindowInsets(Keyboard.getRootView(keyboard))
        .getInsets(WindowInsetsCompat.Type.ime()).bottom;
    float density = activity.getResources().getDisplayMetrics().density;
    if (resizeOnFullScreen) {
      Keyboard.resizeChildOfContent(keyboard, isKeyboardShown);
    }
    if (isKeyboardShown) {
      // The pixel height is divided by the float density before rounding, so 840 px at density
      // 2.625 gives 320 dp.
      int keyboardHeightInDp = java.lang.Math.round(keyboardHeightInPx / density);
      ((KeyboardPlugin) Keyboard.getListener(keyboard)).onKeyboardEvent("keyboardWillShow", keyboardHeightInDp);
    } else {
      ((KeyboardPlugin) Keyboard.getListener(keyboard)).onKeyboardEvent("keyboardWillHide", 0);
    }
    return bounds;
  }

  @Override
  public void onEnd(WindowInsetsAnimationCompat animation) {
    // Insets are read again here rather than reused from onStart, so the did-events reflect the
    // insets when the animation ends.
    boolean isKeyboardShown = ViewCompat.getRootWindowInsets(Keyboard.getRootView(keyboard))
        .isVisible(WindowInsetsCompat.Type.ime());
    int keyboardHeightInPx = ViewCompat.getRootWindowInsets(Keyboard.getRootView(keyboard))
        .getInsets(WindowInsetsCompat.Type.ime()).bottom;
    float density = activity.getResources().getDisplayMetrics().density;
    if (isKeyboardShown) {
      int keyboardHeightInDp = java.lang.Math.round(keyboardHeightInPx / density);
      ((KeyboardPlugin) Keyboard.getListener(keyboard)).onKeyboardEvent("keyboardDidShow", keyboardHeightInDp);
    } else {
      ((KeyboardPlugin) Keyboard.getListener(keyboard)).onKeyboardEvent("keyboardDidHide", 0);
    }
  }

  /**
   * Insets pass through unchanged on every frame, and no per-frame events are sent.
   */
  @Override
  public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> animations) {
    return insets;
  }
}
