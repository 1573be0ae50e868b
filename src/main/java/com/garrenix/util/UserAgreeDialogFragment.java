/*
 * A two-button dialog that cannot be cancelled; both buttons lead to answer. answer writes both
 * preference flags in a single edit and then calls back the hosting activity. That activity must
 * implement NoticeDialogListener, or the cast in answer throws ClassCastException.
 */
package com.garrenix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrenix.R;
import com.garrenix.effphoto.imageslider.AppConstant;

/**
 * Asks for the user's agreement to personalised ads. Either answer is stored (userAgreeDialog)
 * with the fact that it was given (userAgreeDialogShow), then the activity is told.
 */
public class UserAgreeDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogClick();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot close it, so the dialog ends through one of the
        // two buttons and the flags get written.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.user_agree_title)
                .setMessage(R.string.user_agree_text)
                .setPositiveButton(R.string.user_agree_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.user_agree_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        answer(false);
                    }
                })
                .create();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the activity
     * already reads the new values when onDialogClick runs.
     */
    private void answer(boolean agree) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putBoolean(AppConstant.user_agree, agree)
                .putBoolean(AppConstant.user_agree_show, true)
                .apply();
        ((NoticeDialogListener) requireActivity()).onDialogClick();
    }
}
