package com.capacitorjs.plugins.camera;

import a2.i_2;
import a2.j_2;

import android.view.View;

public final class CameraDialogListener extends a2.e_2 {

  public final int kind;
  public final Object target;

  public CameraDialogListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void b(View view) {
    // no-op
  }

  @Override
  public void c(int newState, View view) {
    // kind selects how target is cast: 0 dismisses the fragment, 1 cancels, any other kind goes to
    // j_2; only state 5 acts.
    switch (kind) {
      case 0: {
        if (newState == 5) {
          ((CameraBottomSheetDialogFragment) target).dismiss();
        }
        break;
      }
      case 1: {
        if (newState == 5) {
          ((i_2) target).cancel();
        }
        break;
      }
      default: {
        if (newState == 5) {
          j_2._access$100((j_2) target);
        }
      }
    }
  }
}
