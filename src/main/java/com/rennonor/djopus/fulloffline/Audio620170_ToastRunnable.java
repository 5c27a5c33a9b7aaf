/*
 * When run, it closes dialog 3 on the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.rennonor.djopus.fulloffline;

import android.widget.Toast;

final class Audio620170_ToastRunnable implements Runnable {
    final Audio620170 audio;

    Audio620170_ToastRunnable(Audio620170 activity) {
	audio=activity;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
