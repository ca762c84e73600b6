/*
 * Shows the instructions layout and nothing else; the activity keeps no state and reads no
 * settings.
 */
package com.welvitix.metronomemaestrotrial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Shows how to use the app. */
public class Instructions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
    }
}
