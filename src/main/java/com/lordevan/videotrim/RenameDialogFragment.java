/*
 * A rename dialog built from its arguments: newInstance puts the current name and OK label in the
 * fragment's Bundle, onCreateDialog reads them back into an EditText and buttons, and OK passes
 * the text to listener.
 */
package com.lordevan.videotrim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lordevan.VideoDiet2.R;

/**
 * Asks for a new name, starting from the current one. OK hands the entered text to listener.
 */
public class RenameDialogFragment extends DialogFragment {
    /**
     * Set by the caller after newInstance; it is not kept in the arguments, so a fragment the
     * system recreates has none, which the null check on OK allows.
     */
    public OnRenameListener listener;

    public static RenameDialogFragment newInstance(String name, String okText) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("ok", okText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        // Single line, so Enter cannot put a line break into the name.
        nameEdit.setSingleLine(true);
        nameEdit.setText(getArguments().getString("name"));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.common_rename).setView(nameEdit)
                .setPositiveButton(getArguments().getString("ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onNameEntered(nameEdit.getText().toString());
                    }
                }).setNegativeButton(R.string.common_cancel, null).create();
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "rename");
    }

    public interface OnRenameListener {
        void onNameEntered(String name);
    }
}
