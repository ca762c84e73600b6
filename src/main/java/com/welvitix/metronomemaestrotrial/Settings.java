/*
 * Loads each stored setting into its control when the screen is created and writes every control
 * back on pause, so the screen and the store share one key table. Seek bars carry an offset
 * minimum, the subdivision spinner is stored as 8 minus its position, and the three sound spinners
 * are stored by name through the sounds array rather than by position. Each helper looks up a view
 * by id, gives it its starting value and returns it into a field that onPause reads.
 */
package com.welvitix.metronomemaestrotrial;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Edits the settings that MainActivity reads from "savedsettings", with the same keys and
 * defaults. They are stored when the screen is left, and MainActivity.onResume reads them again.
 */
public class Settings extends AppCompatActivity {

    /**
     * The store name must match the one MainActivity reads, or edits made here would never reach
     * the main screen.
     */
    private static final String SAVEDSETTINGS = "savedsettings";
    private SharedPreferences savedSettings;
    private SeekBar volume, gravity, delaySmallest, delayLargest, clickOffset;
    private CheckBox delayedStart, isBall, isEarly, twoBeatPickUp;
    private Spinner subdivision, altFive, altSeven, downSound, beatSound, subSound;
    private List<String> sounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        savedSettings = getSharedPreferences(SAVEDSETTINGS, MODE_PRIVATE);
        // The same sounds array backs the three sound spinners, so an index in this list is also a
        // spinner position.
        sounds = Arrays.asList(getResources().getStringArray(R.array.sounds));

        // Volume and the delay and offset bars have a minimum of 0, so their progress is the value
        // itself.
        volume = seekBar(R.id.volumeSeekBar, R.id.volumeText, R.string.volume, 0, savedSettings.getInt("vO", 100));
        // Gravity's minimum is 1: a stored 3 sets progress 2, and onPause adds the 1 back before
        // storing.
        gravity = seekBar(R.id.gravitySeekBar, R.id.gravityText, R.string.gravity, 1, savedSettings.getInt("gR", 3));
        delaySmallest = seekBar(R.id.delaySmallestSeekBar, R.id.delaySmallestText, R.string.delay_smallest, 0, savedSettings.getInt("dS", 3));
        delayLargest = seekBar(R.id.delayLargestSeekBar, R.id.delayLargestText, R.string.delay_largest, 0, savedSettings.getInt("dL", 7));
        clickOffset = seekBar(R.id.clickOffsetSeekBar, R.id.clickOffsetText, R.string.click_offset, 0, savedSettings.getInt("cO", 0));

        delayedStart = checkBox(R.id.delayedStartCheckBox, savedSettings.getBoolean("dD", false));
        isBall = checkBox(R.id.ballCheckBox, savedSettings.getBoolean("iB", false));
        isEarly = checkBox(R.id.earlyCheckBox, savedSettings.getBoolean("iE", false));
        twoBeatPickUp = checkBox(R.id.pickUpCheckBox, savedSettings.getBoolean("pU", false));

        // The subdivisions array runs down from 8, as in ControlFragment: position p means 8 - p.
        subdivision = spinner(R.id.subdivisionSpinner, R.array.subdivisions, 8 - savedSettings.getInt("sU", 2));
        altFive = spinner(R.id.fiveSpinner, R.array.groupings_five, savedSettings.getInt("aF", 0));
        altSeven = spinner(R.id.sevenSpinner, R.array.groupings_seven, savedSettings.getInt("aV", 0));
        // Sounds are stored by name; indexOf turns the stored name back into its position in the
        // same array the spinner shows.
        downSound = spinner(R.id.downSoundSpinner, R.array.sounds, sounds.indexOf(savedSettings.getString("dN", "anvill")));
        beatSound = spinner(R.id.beatSoundSpinner, R.array.sounds, sounds.indexOf(savedSettings.getString("bT", "click")));
        subSound = spinner(R.id.subSoundSpinner, R.array.sounds, sounds.indexOf(savedSettings.getString("sB", "tick")));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every control is written on each pause, whether or not it changed.
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putInt("vO", volume.getProgress());
        // Progress plus the minimum of 1 restores the real gravity, the reverse of the offset
        // applied in onCreate.
        editor.putInt("gR", gravity.getProgress() + 1);
        editor.putInt("dS", delaySmallest.getProgress());
        editor.putInt("dL", delayLargest.getProgress());
        editor.putInt("cO", clickOffset.getProgress());
        editor.putBoolean("dD", delayedStart.isChecked());
        editor.putBoolean("iB", isBall.isChecked());
        editor.putBoolean("iE", isEarly.isChecked());
        editor.putBoolean("pU", twoBeatPickUp.isChecked());
        // Reverses the mapping from onCreate: position 6 is stored as subdivision 2.
        editor.putInt("sU", 8 - subdivision.getSelectedItemPosition());
        editor.putInt("aF", altFive.getSelectedItemPosition());
        editor.putInt("aV", altSeven.getSelectedItemPosition());
        // The name at the selected position is stored, so the entry is read back by name and not
        // by index.
        editor.putString("dN", sounds.get(downSound.getSelectedItemPosition()));
        editor.putString("bT", sounds.get(beatSound.getSelectedItemPosition()));
        editor.putString("sB", sounds.get(subSound.getSelectedItemPosition()));
        // commit writes before onPause returns, so the values are already stored when the main
        // screen resumes and reads them.
        editor.commit();
    }

    /** A seek bar whose progress is the value less min, with the value shown in its label. */
    private SeekBar seekBar(int id, int labelId, final int format, final int min, int value) {
        final TextView label = findViewById(labelId);
        SeekBar seekBar = findViewById(id);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the real value, progress plus min, while the user drags.
                label.setText(getString(format, progress + min));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setProgress calls the listener only when progress changes, so the label is also set
        // directly; a bar already at 0 given a value of 0 would otherwise keep its layout text.
        seekBar.setProgress(value - min);
        label.setText(getString(format, value));
        return seekBar;
    }

    private CheckBox checkBox(int id, boolean checked) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(checked);
        return checkBox;
    }

    private Spinner spinner(int id, int array, int position) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        // Restores the stored choice; the spinners' positions are what onPause reads back.
        spinner.setSelection(position);
        return spinner;
    }
}
