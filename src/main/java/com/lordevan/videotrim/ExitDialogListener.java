/*
 * Dialog button handler that sets RESULT_OK on the TrimActivity it was built with and then closes
 * that activity.
 */
package com.lordevan.videotrim;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final TrimActivity activity;

    ExitDialogListener(TrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
