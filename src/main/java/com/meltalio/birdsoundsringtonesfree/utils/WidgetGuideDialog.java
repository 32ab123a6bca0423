/*
 * Shows a dialog with widget setup instructions, filling the app's name into a formatted guide
 * string. Its OK button first notifies an optional listener and then dismisses the dialog. show
 * adds the fragment with a state-loss-tolerant commit and swallows any failure. Views are inflated
 * without a window title.
 */
package com.meltalio.birdsoundsringtonesfree.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltalio.birdsoundsringtonesfree.R;

import java.util.HashMap;

public final class WidgetGuideDialog extends DialogFragment {
  /**
   * Cleared by clearCachedViews when the view is destroyed; nothing is cleared while it is null.
   */
  private HashMap viewCache;
  /**
   * Optional; read only when OK is clicked.
   */
  private WidgetGuideDialog.DismissListener listener;

  @Override
  public void show(FragmentManager manager, String tag) {
    // Adds the fragment through its own transaction. commitAllowingStateLoss still commits after
    // the host has saved its state, where commit() would throw IllegalStateException. Any other
    // exception is printed and the dialog is simply not shown.
    try {

      FragmentTransaction ft = manager.beginTransaction();

      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void setDismissListener(WidgetGuideDialog.DismissListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window dialogWindow = dialog.getWindow();
      if (dialogWindow != null) {
        // It must be requested before the content view is set, which is why it happens here
        // before inflation.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
      }
    }

    View rootView = inflater.inflate(R.layout.dialog_widget_manual, container, false);
    Button button = rootView.findViewById(R.id.btn_ok);
    if (button != null) {
      button.setOnClickListener((new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
          // The listener is read at click time, so a listener set after show() still receives the
          // callback. It runs before the dialog closes.
          WidgetGuideDialog.DismissListener listener = WidgetGuideDialog.this.listener;
          if (listener != null) {
            listener.onDismiss();
          }

          // Only this click handler calls the listener. A dialog closed by other means does not
          // notify it.
          Dialog dialog = WidgetGuideDialog.this.getDialog();
          if (dialog != null) {
            dialog.dismiss();
          }

        }
      }));
    }

    TextView textView = rootView.findViewById(R.id.dialogText);
    String guide = this.getResources().getString(R.string.widget_text_guide);
    // The guide resource is used as a format string, and the app name is passed as its single
    // argument.
    String format = String.format(guide, this.getResources().getString(R.string.app_name));

    if (textView != null) {
      textView.setText(format);
    }

    return rootView;
  }

  public void clearCachedViews() {
    HashMap cache = viewCache;
    if (cache != null) {
      cache.clear();
    }

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearCachedViews();
  }

  /**
   * Callback for the OK button, called just before the dialog is dismissed.
   */
  public interface DismissListener {
    void onDismiss();
  }
}
