/*
 * Shows the about layout and fills its version line with the installed package's version name,
 * formatted through the version string resource.
 */
package com.welvitix.metronomemaestrotrial;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

/** Shows the app's name, its version and what it is. */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView version = findViewById(R.id.aboutVersion);
        // If the package lookup fails, the version line keeps its layout text and only a log entry
        // records the failure.
        try {
            version.setText(getString(R.string.version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ABOUT", "no package info", e);
        }
    }
}
