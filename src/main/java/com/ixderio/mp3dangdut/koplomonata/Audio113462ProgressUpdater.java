/*
 * Copies the player's position into the seek bar and the current-time label. While the player
 * keeps playing, it reposts itself through the activity's progressUpdater field one second later,
 * so the loop ends by itself once playback stops.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio113462ProgressUpdater implements Runnable {
    final Audio113462 activity;

    Audio113462ProgressUpdater(Audio113462 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // With no service or no seek bar, nothing is updated and nothing is rescheduled.
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 shows the label as 0:00 instead of formatting it, while the
                // seek bar still receives -1.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
                    return;
                }
                return;
            }
        }
    }
}
