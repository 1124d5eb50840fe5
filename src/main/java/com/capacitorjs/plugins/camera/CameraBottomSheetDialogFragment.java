/*
 * Shows a modal bottom sheet, built in code, with a grey title and one tappable black row per
 * option. setOptions must run before the dialog is set up. Tapping a row reports its position and
 * dismisses the sheet, while cancelling it, by back press or an outside touch, runs the cancel
 * callback instead. Once its behavior is found, the sheet opens fully expanded.
 */
package com.capacitorjs.plugins.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/** The bottom sheet of getPhoto's prompt: a title and one row per option. */
public class CameraBottomSheetDialogFragment extends BottomSheetDialogFragment {

  /**
   * Receives the zero-based position of the tapped row in the options list.
   */
  interface OnSelectedListener {
    void onSelected(int index);
  }

  private String title;
  private List<String> options;
  private OnSelectedListener selectedListener;
  private Runnable canceledListener;

  void setOptions(String title, List<String> options, OnSelectedListener selectedListener, Runnable canceledListener) {
    this.title = title;
    this.options = options;
    this.selectedListener = selectedListener;
    this.canceledListener = canceledListener;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // A tap on a row dismisses the sheet rather than cancelling it, so this runs only when the
    // sheet is cancelled.
    if (canceledListener != null) {
      canceledListener.run();
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    // With no options, no custom content is added, and the title is not shown either.
    if (options == null || options.isEmpty()) {
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    // Converts 16 dp to pixels, rounded: at density 2.75, 16 × 2.75 + 0.5 = 44.5, which the cast
    // makes 44.
    int pad = (int) (16 * density + 0.5f);
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad, pad, pad);
    layout.addView(row(title, Color.parseColor("#757575"), (int) (8 * density + 0.5f)));
    for (int i = 0; i < options.size(); i++) {
      // A final copy of i, because the click lambda cannot capture the changing loop variable.
      final int index = i;
      TextView option = row(options.get(i), Color.BLACK, (int) (12 * density + 0.5f));
      option.setOnClickListener(v -> {
        selectedListener.onSelected(index);
        dismiss();
      });
      layout.addView(option);
    }
    CoordinatorLayout parent = new CoordinatorLayout(getContext());
    parent.addView(layout);
    dialog.setContentView(parent);
    // The dialog wraps the content in its bottom sheet; hiding the sheet dismisses this fragment.
    CoordinatorLayout.Behavior<?> behavior =
        ((CoordinatorLayout.LayoutParams) ((View) parent.getParent()).getLayoutParams()).getBehavior();
    // Only a BottomSheetBehavior gets the callback and the expanded state; expanding shows every
    // row without the user dragging the sheet up.
    if (behavior instanceof BottomSheetBehavior) {
      ((BottomSheetBehavior<?>) behavior).addBottomSheetCallback(new CameraDialogListener(0, this));
      ((BottomSheetBehavior<?>) behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
    }
  }

  private TextView row(String text, int color, int pad) {
    TextView tv = new TextView(getContext());
    tv.setTextColor(color);
    tv.setPadding(pad, pad, pad, pad);
    tv.setText(text);
    return tv;
  }
}
