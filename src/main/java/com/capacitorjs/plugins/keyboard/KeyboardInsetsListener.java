package com.capacitorjs.plugins.keyboard;

import f.q_2;

import java.util.List;

import k.a0_2;

import m0.b1_2;
import m0.l2_2;
import m0.o1_2;

import z.h_2;

public final class KeyboardInsetsListener extends o1_2 {

  public final Keyboard keyboard;
  public final q_2 view;
  public final boolean animate;

  public KeyboardInsetsListener(Keyboard keyboard, q_2 view, boolean animate) {
    super();
    this.keyboard = keyboard;
    this.view = view;
    this.animate = animate;
  }

  /**
   * Runs as the animation starts and sends will-show or will-hide; with animate set, Keyboard.c
   * gets the shown state first.
   */
  @Override
  public a0_2 d(a0_2 animation) {
    boolean isKeyboardShown = b1_2.h(Keyboard.b(keyboard))
        .a.o(8);
    int keyboardHeightInPx = b1_2.h(Keyboard.b(keyboard))
        .a.f(8).d;
    float density = view.getResources().getDisplayMetrics().density;
    if (animate) {
      Keyboard.c(keyboard, isKeyboardShown);
    }
    if (isKeyboardShown) {
      KeyboardHolder holder = Keyboard.a(keyboard);
      // Insets are in pixels but events take rounded dp: 840 px at density 2.625 gives 320.
      int keyboardHeightInDp = java.lang.Math.round(keyboardHeightInPx / density);
      ((KeyboardPlugin) ((h_2) holder).b).onKeyboardEvent("keyboardWillShow", keyboardHeightInDp);
    } else {
      ((KeyboardPlugin) ((h_2) Keyboard.a(keyboard)).b).onKeyboardEvent("keyboardWillHide", 0);
    }
    return animation;
  }

  /**
   * Runs as the animation ends with did-show or did-hide; hiding always reports height 0.
   */
  @Override
  public void a() {
    boolean isKeyboardShown = b1_2.h(Keyboard.b(keyboard))
        .a.o(8);
    int keyboardHeightInPx = b1_2.h(Keyboard.b(keyboard))
        .a.f(8).d;
    float density = view.getResources().getDisplayMetrics().density;
    if (isKeyboardShown) {
      KeyboardHolder holder = Keyboard.a(keyboard);
      int keyboardHeightInDp = java.lang.Math.round(keyboardHeightInPx / density);
      ((KeyboardPlugin) ((h_2) holder).b).onKeyboardEvent("keyboardDidShow", keyboardHeightInDp);
    } else {
      ((KeyboardPlugin) ((h_2) Keyboard.a(keyboard)).b).onKeyboardEvent("keyboardDidHide", 0);
    }
  }

  @Override
  public l2_2 c(l2_2 insets, List animations) {
    // Insets pass through unchanged; this listener never consumes them.
    return insets;
  }
}
