/*
 * Turns user drags on the seek bar into seeks on the Audio112689 playback service. Changes made in
 * code arrive with fromUser false and are ignored.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.SeekBar;

final class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Host activity.
     */
    private final Audio112689 activity;

    SeekProgressListener(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                        final boolean fromUser) {
        // Seeks reach the service only while this activity's playlist is the one playing. The time
        // label follows the thumb either way.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar sb) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar sb) {
    }
}
