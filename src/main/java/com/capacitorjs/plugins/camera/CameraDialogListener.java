/*
 * Bottom sheet callback that closes its target once the sheet reaches the hidden state. A sheet
 * swiped out of view therefore also closes the dialog or fragment that owns it.
 */
package com.capacitorjs.plugins.camera;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public final class CameraDialogListener extends BottomSheetBehavior.BottomSheetCallback {

  public final int kind;
  /**
   * Kept as Object and cast only inside onStateChanged, so its runtime type must agree with kind.
   */
  public final Object target;

  public CameraDialogListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Slide offsets need no handling, since only the final hidden state triggers a close.
   */
  @Override
  public void onSlide(View view, float slideOffset) {
    // no-op
  }

  @Override
  public void onStateChanged(View view, int newState) {
    // kind selects how target is cast: 0 dismisses the fragment, 1 cancels the dialog, any other
    // kind dismisses a BottomSheetDialogFragment; only state 5 (STATE_HIDDEN) acts.
    switch (kind) {
      case 0: {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          ((CameraBottomSheetDialogFragment) target).dismiss();
        }
        break;
      }
      // cancel() rather than dismiss() on a plain dialog, so any cancel listener on it also runs
      // before it closes.
      case 1: {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          ((BottomSheetDialog) target).cancel();
        }
        break;
      }
      default: {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          ((BottomSheetDialogFragment) target).dismiss();
        }
      }
    }
  }
}
