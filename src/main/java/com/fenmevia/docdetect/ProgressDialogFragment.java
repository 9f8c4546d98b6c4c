package com.fenmevia.docdetect;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Progress shown while a capture session is being closed. The activity that shows it implements
 * Listener: dismissing the dialog calls onDialogDismissed, cancelling it calls onRetryRequested
 * with the dialog's tag.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface Listener {
        void onRetryRequested(String taskId);

        void onDialogDismissed();
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        return new AlertDialog.Builder(requireActivity()).setView(progressBar).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onRetryRequested(getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }
}
