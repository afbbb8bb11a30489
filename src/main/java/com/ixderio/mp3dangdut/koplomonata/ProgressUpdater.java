/*
 * Updates the Audio112689 seek bar and time label from the player position, then posts itself
 * again after one second while the service is playing. The loop stops by itself once playback
 * stops or pauses.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class ProgressUpdater implements Runnable {

    /**
     * Main activity.
     */
    private final Audio112689 activity;

    ProgressUpdater(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService == null) {
            return;
        }

        if (this.activity.seekBar == null) {
            return;
        }
        final int currentPosition = this.activity.audioService
                .getPosition();

        // A position of -1 is treated as no position: the bar is still set to -1, but the label
        // shows 0:00 instead of a formatted time.
        if (currentPosition != -1) {
            this.activity.seekBar.setProgress(currentPosition);
            this.activity.setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
            this.activity.seekBar.setProgress(currentPosition);
            this.activity.setCurrentTime("0:00");
        }

        if (this.activity.audioService.isPlaying()) {
            // The activity's progressUpdater field is reposted rather than this object, so
            // whichever instance the activity holds continues the loop.
            this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
        }
    }
}
