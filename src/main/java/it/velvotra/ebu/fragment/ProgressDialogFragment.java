package it.velvotra.ebu.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Indeterminate progress that BaseActivity shows around a network call. It cannot be cancelled.
 */
public class ProgressDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .build();
    }
}
