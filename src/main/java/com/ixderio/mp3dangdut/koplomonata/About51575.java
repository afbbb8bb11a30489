/*
 * Shows the About screen: it fills the app name, builds a version line from the package manager's
 * versionName, and shows a link URL taken from resources. A LinkClickListener is built with this
 * activity and that URL. openLink starts an ACTION_VIEW intent for any URL it is given.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The About screen: app name, version and a link to the app's web page.
 */
public final class About51575 extends SherlockActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);

        // Starts empty, so if the package lookup throws, the version line is still formatted, with
        // an empty version argument.
        String version = "";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        ((TextView) this.findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) this.findViewById(R.id.about_version)).setText(
                this.getString(R.string.about_version, version));

        // Each link view gets its own listener, which carries its URL.
        final String url = this.getString(R.string.about_link_url);
        final TextView link = (TextView) this.findViewById(R.id.about_link);
        link.setText(url);
        link.setOnClickListener(new LinkClickListener(this, url));
    }

    final void openLink(final String url) {
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
