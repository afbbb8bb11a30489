package com.ixderio.mp3dangdut.koplomonata;

import android.view.View;

/**
 * Each run flips timeCurrent between visible and invisible. blinkVisible holds the state to
 * apply on this run.
 */
final class Audio99622Blinker implements Runnable {
    final Audio99622 activity;

    Audio99622Blinker(Audio99622 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // With no timeCurrent view, the flag is not flipped either.
        if (this.activity.timeCurrent != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
