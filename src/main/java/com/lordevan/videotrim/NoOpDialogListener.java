/*
 * Dialog button handler that keeps a TrimActivity reference but does nothing, so clicking only
 * dismisses the dialog.
 */
package com.lordevan.videotrim;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    final TrimActivity activity;

    NoOpDialogListener(TrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
