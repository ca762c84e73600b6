/*
 * Loads the metronome settings and the selected custom meter from two preference files, pushes
 * them into the MetFragment and ControlFragment, and fills the measure RecyclerView. The custom
 * meter is one "*"-separated string; setMeasureAdapterData parses it into the shared fields total,
 * intro, defaultTempo, beatsInMeasure, trippleBeat and beatSub, which updateSavedPreferences then
 * hands to the fragments, so parsing must run first. onCreate, onResume and changeCustom all
 * reload in that same order. The options menu opens the other activities or ends the process, and
 * a static reference keeps the last created activity for other classes.
 */
package com.welvitix.metronomemaestrotrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance and read through getContext and getActivity; it is
     * null until the first onCreate runs.
     */
    private static Context context;

    /**
     * Name of the preference file for the playback settings read in onCreate and onResume and
     * written by changeCustom and setSubdivision.
     */
    private static final String SAVEDSETTINGS = "savedsettings";
    private SharedPreferences savedSettings;
    private int volume, gravity, subdivision, delayLargest, delaySmallest;
    private boolean delayedStart, isBall, isEarly;
    private int clickOffset;
    private int altFive, altSeven;
    private boolean twoBeatPickUp;
    private String customName;
    private String downString, beatString, subString;
    /**
     * Name of the preference file whose keys are custom meter names and whose values are the
     * encoded meter strings.
     */
    private static final String CUSTOMMETERS = "custommeters";
    private SharedPreferences custom;
    private String customMeter, defaultCustom;
    private int customVersion, intro, customMeasure, total, defaultTempo;
    private boolean dottedQuarterTempo, repeat;
    /**
     * Indexed [measure][beat]; false where the beat token was "D", true for any other token; only
     * the first total rows and beatsInMeasure[i] columns are filled.
     */
    private boolean[][] trippleBeat;
    /**
     * Per-beat subdivision values, indexed like trippleBeat and filled by Byte.parseByte from the
     * last meter section.
     */
    private byte[][] beatSub;
    /**
     * Beat count for each measure, intro measures first; sized 52, so a meter may hold at most 52
     * measures.
     */
    private int[] beatsInMeasure;


    /** Create entrance for activity. Load saved settings and the selected custom meter. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        ab.setLogo(R.mipmap.ic_launcher);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        // The layout must be set before setMeasureAdapterData and updateSavedPreferences, which
        // look up the RecyclerView and both fragments by id.
        setContentView(R.layout.activity_main);
        // Store this instance for the static accessors at the end of the class.
        context = this;

        savedSettings = getSharedPreferences(SAVEDSETTINGS, MODE_PRIVATE);

        // Each getter supplies its default when the key was never written, so a fresh install
        // starts with volume 100, subdivision 2 and the sounds "anvill", "click" and "tick".
        volume = savedSettings.getInt("vO", 100);
        gravity = savedSettings.getInt("gR", 3);
        subdivision = savedSettings.getInt("sU", 2);
        delayLargest = savedSettings.getInt("dL", 7);
        delaySmallest = savedSettings.getInt("dS", 3);
        delayedStart = savedSettings.getBoolean("dD", false);
        isBall = savedSettings.getBoolean("iB", false);
        customName = savedSettings.getString("cN", "Default");
        isEarly = savedSettings.getBoolean("iE", false);
        clickOffset = savedSettings.getInt("cO", 0);
        altFive = savedSettings.getInt("aF", 0);
        altSeven = savedSettings.getInt("aV", 0);
        twoBeatPickUp = savedSettings.getBoolean("pU", false);
        downString = savedSettings.getString("dN", "anvill");
        beatString = savedSettings.getString("bT", "click");
        subString = savedSettings.getString("sB", "tick");

        custom = getSharedPreferences(CUSTOMMETERS, MODE_PRIVATE);
        defaultCustom = getString(R.string.default_compound);
        // A name with no stored meter, including the initial "Default", falls back to the meter in
        // R.string.default_compound.
        customMeter = custom.getString(customName, defaultCustom);
        // Parsing must come before updateSavedPreferences, which passes the freshly parsed fields
        // on to MetFragment.
        setMeasureAdapterData();

        updateSavedPreferences();
        return;
    }

    /** New names for custom metric.
     @param name is custom name */
    public void changeCustom (String name) {
        // Saves the chosen name, reloads its meter string, rebuilds the measure list and refreshes
        // both fragments, so the new meter takes effect at once.
        customName = name;

        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putString("cN", customName);
        // commit writes synchronously, so the new name is stored before the meter is reloaded.
        editor.commit();

        custom = getSharedPreferences(CUSTOMMETERS, MODE_PRIVATE);
        defaultCustom = getString(R.string.default_compound);
        customMeter = custom.getString(customName, defaultCustom);
        setMeasureAdapterData();

        updateSavedPreferences();
        return;
    }

    /** check for default data to load.
     @return list of loadable custom metrics names */
    public ArrayList<String> getTags () {
        // Builds the choosable meter names from the keys in the custom meter file, adding
        // R.string.default_name_string when it is absent so that name is always listed.
        String defaultCustom = getResources().getString(R.string.default_name_string);
        custom = getSharedPreferences(CUSTOMMETERS, MODE_PRIVATE);
        Map<String, ?> storedMeters = custom.getAll();

        ArrayList<String> tags = new ArrayList<String>(storedMeters.keySet());
        if (!tags.contains(defaultCustom)) {
            tags.add(defaultCustom);
        }
        // Case-insensitive sort, so "alpha" and "Beta" list as alpha, Beta instead of Beta, alpha.
        Collections.sort(tags, String.CASE_INSENSITIVE_ORDER);
        return tags;
    }

    /** tempo markings.
     @return subdivision markings based on current metric*/
    public int getSubdivision() {
        return subdivision;
    }
    /** Setter method for subdivision. sets MetFragment to match
     @param sub is subdivision for tempo*/
    public void setSubdivision (int sub) {
        // Saves the new subdivision and forwards it straight to MetFragment without a full reload.
        subdivision = sub;

        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putInt("sU", subdivision);
        editor.commit();

        MetFragment metFragment = (MetFragment) getSupportFragmentManager().findFragmentById(R.id.metFragment);
        metFragment.setSubdivision(subdivision);

        return;
    }

    /**
     * Parses customMeter into the meter fields, then gives the RecyclerView a fresh
     * MeasureAdapter. Example for a version-1 string "1*1*1*120*x*Q*R*2,3*D,D,T,D,D*2,2,3,2,2":
     * intro 1 and customMeasure 1 give total 2, defaultTempo 120, "x" is skipped, Q gives
     * dottedQuarterTempo false, R gives repeat true, measures get 2 and 3 beats, the five beat
     * tokens give trippleBeat[1][0] true and the rest false, and the last five set beatSub. Too
     * few tokens throw NoSuchElementException, and non-numeric ones throw NumberFormatException.
     */
    public void setMeasureAdapterData () {
        StringTokenizer custom = new StringTokenizer(customMeter, "*");
        StringTokenizer beatsIn;
        String beatsInString;
        StringTokenizer tripple;
        String trippleString;
        String beatSubString;
        StringTokenizer beatSub;
        // The first token picks the layout: 1 and 2 are handled below, and any other value takes
        // the last branch, where that first token has already been consumed.
        customVersion = Integer.parseInt(custom.nextToken());
        if (customVersion == 1) {
            intro = Integer.parseInt(custom.nextToken());
            customMeasure = Integer.parseInt(custom.nextToken());
            total = intro + customMeasure;
            defaultTempo = Integer.parseInt(custom.nextToken());
            // This token is read only to move past it; its value is not used.
            custom.nextToken();
            // "Q" clears dottedQuarterTempo; any other token sets it.
            if ((custom.nextToken()).equals("Q")) {
                dottedQuarterTempo = false;
            } else {
                dottedQuarterTempo = true;
            }

            if ((custom.nextToken()).equals("R")) {
                repeat = true;
            } else {
                repeat = false;
            }

            beatsInString = custom.nextToken();
            beatsIn = new StringTokenizer(beatsInString, ",");
            // Fixed sizes: total above 52, or more than 8 beats in a measure, throws
            // ArrayIndexOutOfBoundsException in these loops.
            beatsInMeasure = new int[52];
            for (int i=0; i<total; i++) {
                beatsInMeasure[i] = Integer.parseInt(beatsIn.nextToken());
            }

            trippleString = custom.nextToken();
            tripple = new StringTokenizer(trippleString, ",");
            trippleBeat = new boolean[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    // The beat section has one token per beat across all measures in order, e.g.
                    // beats 2,3 need 5 tokens.
                    if (tripple.nextToken().equals("D")) {
                        trippleBeat[i][m] = false;
                    } else {
                        trippleBeat[i][m] = true;
                    }
                }
            }

            beatSubString = custom.nextToken();
            beatSub = new StringTokenizer(beatSubString,",");
            this.beatSub = new byte[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    // Values must fit a byte, from -128 to 127, or parseByte throws.
                    this.beatSub[i][m] = Byte.parseByte(beatSub.nextToken());
                }
            }

        } else if (customVersion == 2) {
            // Version 2 has one extra token after the version, skipped here; the rest is read
            // exactly as in version 1.
            custom.nextToken();
            intro = Integer.parseInt(custom.nextToken());
            customMeasure = Integer.parseInt(custom.nextToken());
            total = intro + customMeasure;
            defaultTempo = Integer.parseInt(custom.nextToken());
            custom.nextToken();
            if ((custom.nextToken()).equals("Q")) {
                dottedQuarterTempo = false;
            } else {
                dottedQuarterTempo = true;
            }

            if ((custom.nextToken()).equals("R")) {
                repeat = true;
            } else {
                repeat = false;
            }

            beatsInString = custom.nextToken();
            beatsIn = new StringTokenizer(beatsInString, ",");
            beatsInMeasure = new int[52];
            for (int i=0; i<total; i++) {
                beatsInMeasure[i] = Integer.parseInt(beatsIn.nextToken());
            }

            trippleString = custom.nextToken();
            tripple = new StringTokenizer(trippleString, ",");
            trippleBeat = new boolean[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    if (tripple.nextToken().equals("D")) {
                        trippleBeat[i][m] = false;
                    } else {
                        trippleBeat[i][m] = true;
                    }
                }
            }

            beatSubString = custom.nextToken();
            beatSub = new StringTokenizer(beatSubString,",");
            this.beatSub = new byte[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    this.beatSub[i][m] = Byte.parseByte(beatSub.nextToken());
                }
            }

        } else {
            // With no version match, the next token is read directly as intro.
            intro = Integer.parseInt(custom.nextToken());
            customMeasure = Integer.parseInt(custom.nextToken());
            total = intro + customMeasure;
            defaultTempo = Integer.parseInt(custom.nextToken());
            custom.nextToken();
            if ((custom.nextToken()).equals("Q")) {
                dottedQuarterTempo = false;
            } else {
                dottedQuarterTempo = true;
            }

            if ((custom.nextToken()).equals("R")) {
                repeat = true;
            } else {
                repeat = false;
            }

            beatsInString = custom.nextToken();
            beatsIn = new StringTokenizer(beatsInString, ",");
            beatsInMeasure = new int[52];
            for (int i=0; i<total; i++) {
                beatsInMeasure[i] = Integer.parseInt(beatsIn.nextToken());
            }

            trippleString = custom.nextToken();
            tripple = new StringTokenizer(trippleString, ",");
            trippleBeat = new boolean[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    if (tripple.nextToken().equals("D")) {
                        trippleBeat[i][m] = false;
                    } else {
                        trippleBeat[i][m] = true;
                    }
                }
            }

            beatSubString = custom.nextToken();
            beatSub = new StringTokenizer(beatSubString,",");
            this.beatSub = new byte[52][8];
            for (int i=0; i<total; i++) {
                for (int m=0; m<beatsInMeasure[i]; m++) {
                    this.beatSub[i][m] = Byte.parseByte(beatSub.nextToken());
                }
            }
        }
        RecyclerView measureRecyclerView = findViewById(R.id.measureRecyclerView);
        measureRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is rebuilt from the parsed arrays, so every call replaces the adapter and
        // resets the on-screen measures.
        measureRecyclerView.setAdapter(new MeasureAdapter(this, MeasureData.createMeasureList(total, intro, 1, beatsInMeasure, trippleBeat, this.beatSub)));
        Log.i("PIT", "MainActivity setMeasureAdapterData END");
        return;
    }

    /**
     * Pushes every loaded field into MetFragment, then names the meter in ControlFragment; both
     * fragments must already be attached to the layout, since the lookups are not checked for
     * null.
     */
    public void updateSavedPreferences() {
        Log.i("PIT", "MainActivity updateSavedPreferences");
        MetFragment metFragment = (MetFragment) getSupportFragmentManager().findFragmentById(R.id.metFragment);

        metFragment.setVolume(volume);
        metFragment.setGravity(gravity);
        metFragment.setSubdivision(subdivision);
        metFragment.setDelayedStart(delayedStart);
        metFragment.setDelayLargest(delayLargest);
        metFragment.setDelaySmallest(delaySmallest);
        metFragment.setTwoBeatPickUp(twoBeatPickUp);
        metFragment.setIsBall(isBall);
        metFragment.setClickOffset(isEarly, clickOffset);
        metFragment.setAlt(altFive, altSeven);
        metFragment.setSounds(downString, beatString, subString);

        // Passes the array references from setMeasureAdapterData, so that method must have run
        // since customMeter last changed.
        metFragment.setCustomMeter(total, intro, defaultTempo, beatsInMeasure,
                trippleBeat, beatSub, dottedQuarterTempo, repeat);

        ControlFragment controlFragment = (ControlFragment) getSupportFragmentManager().findFragmentById(R.id.controlFragment);
        controlFragment.setCustomName(customName);
        // The tempo is reset to the meter's default only while MetFragment reports custom mode.
        if (metFragment.getIsCustom()) {
            controlFragment.setTempo(defaultTempo);
        }
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PIT", "MainActivity onResume");

        // Runs after onCreate as well as on every return to this activity, rereading both
        // preference files so values written while another activity was in front are applied.
        savedSettings = getSharedPreferences(SAVEDSETTINGS, MODE_PRIVATE);

        volume = savedSettings.getInt("vO", 100);
        gravity = savedSettings.getInt("gR", 3);
        subdivision = savedSettings.getInt("sU", 2);
        delayLargest = savedSettings.getInt("dL", 7);
        delaySmallest = savedSettings.getInt("dS", 3);
        delayedStart = savedSettings.getBoolean("dD", false);
        isBall = savedSettings.getBoolean("iB", false);
        customName = savedSettings.getString("cN", "Default");
        isEarly = savedSettings.getBoolean("iE", false);
        clickOffset = savedSettings.getInt("cO", 0);
        altFive = savedSettings.getInt("aF", 0);
        altSeven = savedSettings.getInt("aV", 0);
        twoBeatPickUp = savedSettings.getBoolean("pU", false);
        downString = savedSettings.getString("dN", "anvill");
        beatString = savedSettings.getString("bT", "click");
        subString = savedSettings.getString("sB", "tick");

        custom = getSharedPreferences(CUSTOMMETERS, MODE_PRIVATE);
        defaultCustom = getString(R.string.default_compound);
        customMeter = custom.getString(customName, defaultCustom);
        setMeasureAdapterData();
        updateSavedPreferences();
    }





    // Menu stuff for top menu bar with options: Settings, Instructions, About, and Exit
    /** Impliment menu when required or desired.
     @param menu generate menu based on R.menu.menu_main
     @return menu contents. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Only for the MenuBuilder class, setOptionalIconsVisible is called through reflection
        // with true; if the method is missing it is only logged.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")){
            try{
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch(NoSuchMethodException e){
                Log.e("MENU", "onMenuOpened", e);
            }
            catch(Exception e){
                // Any other reflection failure, such as access or invocation errors, is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Shortcuts for menu options
     @param item selected menu item.
     @return menu contents. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_instructions) {
            Intent i = new Intent(this, Instructions.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_about) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_exit) {
            finish();
            // finish alone would only close this activity; System.exit(0) ends the whole process.
            System.exit(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Method to keep context for use elsewhere
    public static Context getContext() {
        // Returns the most recently created MainActivity, or null before any onCreate.
        return context;
    }
    public static Activity getActivity() {
        // The cast holds because only onCreate assigns context, always with a MainActivity.
        return (Activity) context;
    }
}
