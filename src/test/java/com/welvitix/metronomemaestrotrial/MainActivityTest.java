/*
 * Drives MainActivity under Robolectric on a tall screen and checks its starting state, how stored
 * meter strings in three layouts load into the measure list, the measure rows' buttons and click
 * callback, the menu's three screens, and that settings saved by the settings screen take effect
 * back on the main screen. The rows helper flattens the measure list into one string so whole
 * meters can be compared at once. The last test reuses MetViewTest's Ear to hear what MetView
 * plays after the settings change.
 */
package com.welvitix.metronomemaestrotrial;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Start, the meter formats and their measure list, and the menu's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    /**
     * One controller per test instance, so the settings test can pause and resume the same
     * activity around the settings screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        return controller.setup().get();
    }

    /** Each row of the measure list as "label:beats". */
    private static String rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.measureRecyclerView);
        // Idles the main looper so the RecyclerView has laid out and bound its rows before they
        // are read.
        shadowOf(getMainLooper()).idle();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have a view holder here; the tall screen qualifier on the class
            // keeps every row of these meters on screen.
            MeasureAdapter.ViewHolder row = (MeasureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            // The spinner position becomes beats as 8 minus position, the same downward mapping
            // the app's lists use: position 5 reads as 3.
            rows.append(row.measureLabelTextView.getText()).append(':')
                    .append(8 - row.measureSpinner.getSelectedItemPosition()).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void startShowsTheControlsAndTheDefaultMeter() {
        MainActivity activity = start();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.metFragment));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.controlFragment));
        assertEquals("100", ((TextView) activity.findViewById(R.id.bpmTextView)).getText().toString());
        // The default meter: a pickup row labelled (1) with 2 beats, then measure 1 with 3 beats
        // and measure 2 with 2.
        assertEquals("(1):2 1:3 2:2", rows(activity));
    }

    @Test
    public void storedMetersOfEachVersionAreListed() {
        MainActivity activity = start();
        // Three records whose field layouts differ; the rows expected below show how each one is
        // parsed into pickups and measures.
        activity.getSharedPreferences("custommeters", Context.MODE_PRIVATE).edit()
                .putString("one", "1*0*2*90*one*Q*R*3,4*D,D,D,D,D,D,D*1,1,1,1,1,1,1")
                .putString("two", "2*x*2*1*80*two*D*N*1,2,5*T,D,D,T,T,T,T,T*2,2,2,3,3,3,3,3")
                .putString("three", "3*1*1*70*three*Q*R*4,6*D,D,D,D,D,D,D,D,D,D*2,2,2,2,2,2,2,2,2,2")
                .commit();
        activity.changeCustom("one");
        // No pickup row here, so the first row is labelled 1.
        assertEquals("1:3 2:4", rows(activity));
        activity.changeCustom("two");
        assertEquals("(1):1 (2):2 1:5", rows(activity));
        activity.changeCustom("three");
        assertEquals("(1):4 1:6", rows(activity));
        // Opening a meter also records its name under cN in savedsettings.
        assertEquals("three", activity.getSharedPreferences("savedsettings", Context.MODE_PRIVATE).getString("cN", null));
    }

    @Test
    public void measureRowsShowTheirBeatsAndReportClicks() {
        MainActivity activity = start();
        rows(activity);
        RecyclerView list = activity.findViewById(R.id.measureRecyclerView);
        MeasureAdapter adapter = (MeasureAdapter) list.getAdapter();
        MeasureAdapter.ViewHolder pickup = (MeasureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        MeasureAdapter.ViewHolder second = (MeasureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2);
        // Pickup rows hide the copy button, while measure rows show it.
        assertEquals(View.GONE, pickup.copyToButton.getVisibility());
        assertEquals(View.VISIBLE, second.copyToButton.getVisibility());
        // Measure 2 has two beats: its second beat button shows, and the third button and spinner
        // are hidden.
        assertEquals(View.VISIBLE, second.button[1].getVisibility());
        assertEquals(View.GONE, second.button[2].getVisibility());
        assertEquals(View.GONE, second.spinner[2].getVisibility());
        // Each beat button's background marks the beat kind: the pickup's first beat is dubble and
        // measure 2's first beat is tripple.
        assertEquals(R.drawable.ic_button_dubble, shadowOf(pickup.button[0].getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_button_tripple, shadowOf(second.button[0].getBackground()).getCreatedFromResId());
        // Subdivision 3 selects position 8 - 3.
        assertEquals(5, second.spinner[1].getSelectedItemPosition());

        // An array lets the anonymous listener record the position and beat it is given.
        final int[] heard = new int[2];
        adapter.setOnItemClickListener(new MeasureAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, View button, int beat) {
                heard[0] = position;
                heard[1] = beat;
            }
        });
        second.button[1].performClick();
        // Position counts the pickup row, so measure 2 is position 2, and the beat index starts at
        // 0.
        assertEquals(2, heard[0]);
        assertEquals(1, heard[1]);
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = start();
        int[] items = {R.id.action_settings, R.id.action_instructions, R.id.action_about};
        Class<?>[] screens = {Settings.class, Instructions.class, About.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes the intent it returns, so each pass of the loop sees
            // only the screen that its own click started.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Robolectric records the started intents without launching them, so the two screens are
        // built directly to check their text.
        Instructions instructions = Robolectric.buildActivity(Instructions.class).setup().get();
        assertTrue(((TextView) instructions.findViewById(R.id.instructionsText)).getText().toString().contains("Tap the metronome"));
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().contains("metronome"));
    }

    @Test
    public void settingsAreStoredAndInForceBackOnTheMainScreen() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pausing the main activity mirrors leaving it for the settings screen.
        controller.pause();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, intent).setup();
        ((SeekBar) settings.get().findViewById(R.id.volumeSeekBar)).setProgress(40);
        ((CheckBox) settings.get().findViewById(R.id.ballCheckBox)).setChecked(true);
        ((Spinner) settings.get().findViewById(R.id.downSoundSpinner)).setSelection(2);
        ((Spinner) settings.get().findViewById(R.id.fiveSpinner)).setSelection(1);
        // Pausing Settings stores the edits, and resuming the main activity makes it read them
        // back.
        settings.pause().stop().destroy();
        controller.resume();

        MetView metView = activity.findViewById(R.id.metView);
        // The ball box ticked on the settings screen reaches MetView's private field.
        assertTrue((Boolean) ReflectionHelpers.getField(metView, "isBall"));
        MetViewTest.Ear ear = new MetViewTest.Ear(metView);
        ear.tap();
        ear.at(0);
        // The first beat is heard on the tick raw, not on the default anvill, at 40 percent
        // volume.
        assertEquals(1, ear.played(R.raw.tick));
        assertEquals(0, ear.played(R.raw.anvill));
        assertEquals(0.4f, ear.lastVolume(R.raw.tick), 0.001f);

        // A fresh Settings reads the store back, and the untouched pickup box stays at its default
        // of false.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(40, ((SeekBar) again.findViewById(R.id.volumeSeekBar)).getProgress());
        assertEquals("Volume: 40", ((TextView) again.findViewById(R.id.volumeText)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.ballCheckBox)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.downSoundSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.fiveSpinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.pickUpCheckBox)).isChecked());
    }
}
