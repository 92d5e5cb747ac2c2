/*
 * Turns a zip file passed in the launching intent into a share chooser, then finishes without
 * showing any layout of its own. The file is exposed as a content URI with read permission for the
 * receiving app.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.powerportalz.android.player.R;

import java.io.File;

/**
 * Offers the debug-info zip (extra "com.evbetia.player.ZIP", a File) to any app that can send it,
 * then closes. The file is shared through the FileProvider "<package>.fileprovider".
 */
public class BugReportActivity extends Activity {
    private static final String EXTRA_ZIP = "com.evbetia.player.ZIP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File zip = (File) getIntent().getSerializableExtra(EXTRA_ZIP);
        // A missing extra or a file that no longer exists only shows a toast; in both cases the
        // activity finishes below.
        if (zip == null || !zip.exists()) {
            Toast.makeText(this, "No debug info to send", Toast.LENGTH_LONG).show();
        } else {
            // getUriForFile works only for files under a path that this provider authority
            // declares.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zip);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/zip");
            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " debug info");
            send.putExtra(Intent.EXTRA_TEXT, zip.getName());
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the chosen app could not open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Send debug info"));
        }
        finish();
    }
}
