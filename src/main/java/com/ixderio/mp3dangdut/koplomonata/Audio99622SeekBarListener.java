/*
 * Turns user drags on the seek bar into seeks. Progress changes not made by the user are ignored,
 * and so is a drag when no service is bound. The player seeks only when isPlayingPlaylist is true,
 * but the time label follows the thumb either way.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.SeekBar;

final class Audio99622SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio99622 activity;

    Audio99622SeekBarListener(Audio99622 audio) {
        this.activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
