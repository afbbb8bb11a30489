/*
 * A click handler tied to one fixed URL. Each click passes that URL to the About51575 activity's
 * openLink, which decides how the link is opened.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.view.View;

final class LinkClickListener implements View.OnClickListener {

    /**
     * Master activitiy.
     */
    private final About51575 activity;

    /**
     * Link target.
     */
    private final String url;

    LinkClickListener(final About51575 activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(final View view) {
        this.activity.openLink(this.url);
    }
}
