/*
 * Plays MetView through MainActivity under Robolectric, where the main looper's clock is advanced
 * by hand and the shadow SoundPool records every playback. Ear keeps the tap time and a playback
 * count per raw, so heard() reports only what is new since the previous call; listen taps, samples
 * at fixed steps and stops, giving one symbol group per step. The tests compare those strings for
 * tempo, subdivision, custom meters, groupings, pickups, delayed start, click offset and repeat.
 * MainActivityTest reuses Ear, so the class is package-visible.
 */
package com.welvitix.metronomemaestrotrial;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The metronome's jobs, heard through MetView's SoundPool as the app's controls drive it. */
@RunWith(RobolectricTestRunner.class)
public class MetViewTest {

    /** Moves the clock and tells what MetView's SoundPool has played. */
    static class Ear {
        private final MetView metView;
        private final ShadowSoundPool pool;
        /**
         * Playback counts seen so far for anvill, click and tick, in that order.
         */
        private final int[] counts = new int[3];
        /**
         * Uptime at the last tap; at() measures from it, so beat times are given from the start.
         */
        private long tapped;

        Ear(MetView metView) {
            this.metView = metView;
            // Reads MetView's private SoundPool by reflection and takes its shadow, which records
            // playbacks per raw resource.
            pool = shadowOf((SoundPool) ReflectionHelpers.getField(metView, "soundPool"));
        }

        void tap() {
            // Taken before the click, so the first beat, scheduled at the tap's uptime, is heard
            // at at(0).
            tapped = SystemClock.uptimeMillis();
            metView.performClick();
        }

        /** Runs the main looper until this many milliseconds after the last tap. */
        void at(long millis) {
            // Idles for the gap between now and the target, so successive calls must move forward
            // in time.
            shadowOf(getMainLooper()).idleFor(tapped + millis - SystemClock.uptimeMillis(), MILLISECONDS);
        }

        void after(long millis) {
            shadowOf(getMainLooper()).idleFor(millis, MILLISECONDS);
        }

        int played(int raw) {
            return pool.getResourcePlaybacks(raw).size();
        }

        float lastVolume(int raw) {
            List<ShadowSoundPool.Playback> playbacks = pool.getResourcePlaybacks(raw);
            // Left volume of the newest playback; MetView passes the same value for both channels.
            return playbacks.get(playbacks.size() - 1).leftVolume;
        }

        /** What played since the last call: D downbeat, d half-volume downbeat, B beat, S sub, - none. */
        String heard() {
            // These are the default down, beat and sub sounds; heard() reports by raw, so changing
            // the sounds in settings changes which letters appear.
            int[] raws = {R.raw.anvill, R.raw.click, R.raw.tick};
            String heard = "";
            for (int i = 0; i < 3; i++) {
                int now = played(raws[i]);
                if (now > counts[i]) {
                    // An anvill below full level reads d: at volume 100 only a grouping start in 5
                    // or 7, at 0.5, does, but any lower volume setting would make every downbeat
                    // read d.
                    heard += i == 0 ? (lastVolume(raws[i]) < 1f ? "d" : "D") : i == 1 ? "B" : "S";
                }
                counts[i] = now;
            }
            // Several raws heard in one step are joined in anvill, click, tick order, and each raw
            // adds at most one letter per call.
            return heard.isEmpty() ? "-" : heard;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MetView metView;
    private Ear ear;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        metView = activity.findViewById(R.id.metView);
        ear = new Ear(metView);
    }

    /** Taps the metronome, listens for the given steps, each stepMillis apart, and stops it. */
    private String listen(int steps, long stepMillis) {
        ear.tap();
        String heard = "";
        for (int i = 0; i < steps; i++) {
            // Samples at 0, stepMillis, twice stepMillis and so on, each time taking what played
            // since the last sample.
            ear.at(i * stepMillis);
            heard += ear.heard();
        }
        // Stopping clears every pending callback, so the next listen starts with nothing queued.
        metView.stopMet();
        return heard;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String tempoText() {
        return ((TextView) activity.findViewById(R.id.bpmTextView)).getText().toString();
    }

    /** The beat length that is played, heard one millisecond before the beat and at it. */
    private void assertPlaysAt(int beatsPerMinute) {
        // The first beat must sound at once, nothing one millisecond before the next, and the next
        // beat at 60000 / bpm: 40 gives 1500 ms.
        ear.tap();
        ear.at(0);
        assertEquals("D", ear.heard());
        // Truncated to whole milliseconds: 240 gives 250, 61 gives 983.
        long beat = (long) (60000.0 / beatsPerMinute);
        ear.at(beat - 1);
        assertEquals("-", ear.heard());
        ear.at(beat);
        assertEquals("B", ear.heard());
        metView.stopMet();
    }

    private Object shownBeat() {
        return ReflectionHelpers.getField(metView, "shownBeat");
    }

    @Test
    public void tapPlaysAndASecondTapOrAPauseStops() {
        // The default four beats at 100 bpm, 600 ms apart: downbeat, three beats, then the next
        // measure's downbeat.
        assertEquals("DBBBD", listen(5, 600));
        assertEquals(2, ear.played(R.raw.anvill));
        assertEquals(3, ear.played(R.raw.click));

        ear.tap();
        ear.at(0);
        // The second click stops it before beat 2; 5 s more adds nothing, so heard() still reports
        // only the first beat.
        metView.performClick();
        ear.after(5000);
        assertEquals("D", ear.heard());

        ear.tap();
        ear.at(0);
        // Pausing the activity stops the metronome the same way.
        controller.pause();
        ear.after(5000);
        assertEquals("D", ear.heard());
    }

    @Test
    @Config(instrumentedPackages = "com.welvitix.metronomemaestrotrial") // its clock is the looper's
    public void tempoButtonsAndDialogReachThePlayedTempo() {
        // 70 presses from 100 would reach 30, but the text shows 40, the lowest tempo the buttons
        // allow.
        for (int i = 0; i < 70; i++) {
            click(R.id.minusButton);
        }
        assertEquals("40", tempoText());
        assertPlaysAt(40);
        // 210 presses from 40 would reach 250, but the text stops at 240.
        for (int i = 0; i < 210; i++) {
            click(R.id.plusButton);
        }
        assertEquals("240", tempoText());
        assertPlaysAt(240);

        activity.findViewById(R.id.bpmTextView).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(20);
        assertPlaysAt(60);
        // Plus and minus step by 1: 61, then two presses down to 59.
        dialog.findViewById(R.id.plusDialogButton).performClick();
        assertPlaysAt(61);
        dialog.findViewById(R.id.minusDialogButton).performClick();
        dialog.findViewById(R.id.minusDialogButton).performClick();
        assertPlaysAt(59);
        // Two taps 500 ms apart set 120 bpm, 60000 / 500.
        dialog.findViewById(R.id.tapDialogButton).performClick();
        ear.after(500);
        dialog.findViewById(R.id.tapDialogButton).performClick();
        assertEquals("120", tempoText());
        assertPlaysAt(120);
    }

    @Test
    public void beatsSubdivideAndTheSubdivisionDialog() {
        ((Spinner) activity.findViewById(R.id.beatsSpinner)).setSelection(8 - 3);
        // Idling lets the spinner's selection callback run before the tap.
        ear.after(0);
        assertEquals("DBBD", listen(4, 600));

        click(R.id.subdivideButton);
        // Subdivided in 2, each 600 ms beat has a tick at its 300 ms midpoint.
        assertEquals("DSBSBSD", listen(7, 300));
        click(R.id.subdivideButton);
        // With subdivide off again, the 300 ms samples between beats hear nothing.
        assertEquals("D-B-", listen(4, 300));

        activity.findViewById(R.id.subdivideButton).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.subdivideDialogSpinner)).setSelection(8 - 3);
        ear.after(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ear.after(0);
        // The dialog's choice is stored under sU.
        assertEquals(3, activity.getSharedPreferences("savedsettings", Context.MODE_PRIVATE).getInt("sU", 0));
        // Three parts of 200 ms each: beat, sub, sub.
        assertEquals("DSSBSSB", listen(7, 200));

        // In custom mode the long press opens nothing.
        click(R.id.complexButton);
        activity.findViewById(R.id.subdivideButton).performLongClick();
        // No new dialog was shown, so the latest is still the subdivision one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void customModePlaysTheMeterAtItsTempo() {
        // Plus makes the regular tempo 101, but custom mode takes the meter's default tempo of
        // 100.
        click(R.id.plusButton);
        click(R.id.complexButton);
        assertEquals("100", tempoText());
        // The default meter: a pickup of 2 dubble beats, then 2 dubble and a tripple beat, then
        // 2 tripple beats, repeated from the first measure after the pickup; an eighth is 300 ms.
        assertEquals("D-B-D-B-B--D--B--D-", listen(19, 300));

        click(R.id.complexButton);
        // Back in regular mode it plays four-beat measures again.
        assertEquals("DBBBD", listen(5, 600));
    }

    @Test
    public void openingAStoredMeterPlaysItAndCancelChangesNothing() {
        activity.getSharedPreferences("custommeters", Context.MODE_PRIVATE).edit()
                .putString("waltz", "1*0*1*120*waltz*Q*N*3*D,D,D*1,1,1").commit();
        activity.findViewById(R.id.complexButton).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel shows a toast and keeps the current meter name at its default.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ear.after(0);
        assertEquals("Nothing opened", ShadowToast.getTextOfLatestToast());
        assertEquals("Default", activity.getSharedPreferences("savedsettings", Context.MODE_PRIVATE).getString("cN", "Default"));
        assertEquals("DBBBD", listen(5, 600));

        activity.findViewById(R.id.complexButton).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.nameListView)).performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ear.after(0);
        assertEquals("waltz", activity.getSharedPreferences("savedsettings", Context.MODE_PRIVATE).getString("cN", null));
        assertEquals("120", tempoText());
        // Three beats of 500 ms, then it stops: repeat is off.
        assertEquals("DBB---", listen(6, 500));
    }

    @Test
    public void groupingsOfFiveAndSeven() {
        // The setters are called directly on MetView, bypassing MainActivity; beginBeat reads them
        // at each beat.
        metView.setBeatsPerMeasure(5);
        // With the default altFive 0, 3+2, beat index 3 plays the half-level downbeat.
        assertEquals("DBBdBD", listen(6, 600));
        metView.setAlt(1, 0);
        // altFive 1 is 2+3, so the d moves to beat index 2.
        assertEquals("DBdBBD", listen(6, 600));
        metView.setBeatsPerMeasure(7);
        // altSeven 0 is 2+2+3: d at beat indexes 2 and 4.
        assertEquals("DBdBdBBD", listen(8, 600));
        metView.setAlt(1, 1);
        // 2+3+2 puts d at beat indexes 2 and 5.
        assertEquals("DBdBBdBD", listen(8, 600));
        metView.setAlt(1, 2);
        // 3+2+2 puts d at beat indexes 3 and 5.
        assertEquals("DBBdBdBD", listen(8, 600));
    }

    @Test
    public void pickUpDelayOffsetRepeatAndDottedQuarter() {
        metView.setTwoBeatPickUp(true);
        // Two pickup beats play the beat sound at 0 and 600 ms, and the first downbeat falls at
        // 1200.
        assertEquals("BBDBBBD", listen(7, 600));
        metView.setTwoBeatPickUp(false);

        metView.setDelayedStart(true);
        // Equal bounds fix the delay at 2 s, so the first downbeat falls at the 2000 ms sample.
        metView.setDelaySmallest(2);
        metView.setDelayLargest(2);
        assertEquals("----D", listen(5, 500));
        metView.setDelayedStart(false);

        // Late, the sound follows the drawn beat; early, it comes first.
        metView.setClickOffset(false, 100);
        ear.tap();
        ear.at(0);
        // Late, the beat is drawn at 0 and its sound is posted 100 ms later.
        assertEquals("1", shownBeat());
        assertEquals("-", ear.heard());
        ear.at(100);
        assertEquals("D", ear.heard());
        metView.stopMet();
        metView.setClickOffset(true, 100);
        ear.tap();
        ear.at(0);
        assertEquals("D", ear.heard());
        // Early, the sound plays at the tap while the drawing waits out the offset.
        assertEquals(null, shownBeat());
        ear.at(100);
        assertEquals("1", shownBeat());
        ear.at(600);
        assertEquals("B", ear.heard());
        assertEquals("1", shownBeat());
        // The next beat is drawn at 700 ms: the 100 ms offset plus the 600 ms beat.
        ear.at(700);
        assertEquals("2", shownBeat());
        metView.stopMet();
        metView.setClickOffset(false, 0);

        // Two measures of one dubble beat each: with the dotted quarter tempo an eighth is 200 ms
        // at 100, so a beat is 400 ms; without repeat it stops after the last measure.
        boolean[][] dubble = new boolean[2][8];
        byte[][] subs = new byte[2][8];
        metView.setCustom(true);
        // Without repeat it plays both beats, at 0 and 400 ms, and then stops.
        metView.setCustomMeter(2, 0, 100, new int[] {1, 1}, dubble, subs, true, false);
        assertEquals("D-D---", listen(6, 200));
        // intro 1 makes measure 0 a pickup, so play repeats from measure 1: a downbeat every 400
        // ms.
        metView.setCustomMeter(2, 1, 100, new int[] {1, 1}, dubble, subs, true, true);
        assertEquals("D-D-D-D", listen(7, 200));
        metView.setCustomMeter(2, 1, 100, new int[] {1, 1}, dubble, subs, false, true);
        // Without the dotted quarter tempo an eighth is 300 ms at 100, so a dubble beat lasts 600
        // ms: downbeats at 0, 600 and 1200.
        assertEquals("D--D--D", listen(7, 200));
    }
}
