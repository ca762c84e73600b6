package com.welvitix.metronomemaestrotrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * The metronome. A tap starts and stops it. It plays the downbeat, beat and subdivision sounds at
 * the tempo, in regular measures or in the measures of the custom meter, and draws each beat as a
 * swinging pendulum or a bouncing ball.
 */
public class MetView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SoundPool soundPool;
    private int downSound, beatSound, subSound;
    private String soundNames;

    private boolean isBall, subdivide, delayedStart, early, twoBeatPickUp, custom;
    private int beatsPerMinute = 100, beatsPerMeasure = 4, subdivision = 2, volume = 100, gravity = 3;
    private int clickOffset, delayLargest, delaySmallest, altFive, altSeven;

    // The custom meter as MainActivity parses it; the first intro measures are pickups.
    private ArrayList<MeasureData> measures;
    private int intro, defaultTempo;
    private boolean dottedQuarterTempo, repeat;

    // Where play is: lead-in beats left, the measure, beat and part of the beat, the part's drawn
    // time counted from the start, and what this beat's first part plays.
    private boolean running;
    private int pickUpLeft, measure, beat, part, parts, sound;
    private float level;
    private double nextTime, partLength;

    // What is drawn: the beat, its measure, when it began, how long it lasts, and how many beats
    // have been drawn since the start (the pendulum swings to one side on odd ones).
    private String shownBeat, shownMeasure;
    private long shownTime;
    private double shownLength;
    private int shownCount;

    public MetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        setClickable(true);
    }

    /** A tap starts the metronome, or stops it while it plays or waits to start. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (running) {
            stopMet();
        } else {
            start();
        }
        return true;
    }

    private void start() {
        running = true;
        pickUpLeft = (twoBeatPickUp && !custom) ? 2 : 0;
        measure = 0;
        beat = 0;
        part = 0;
        shownCount = 0;
        long delay = 0;
        if (delayedStart) {
            delay = 1000L * (delaySmallest + random.nextInt(Math.max(0, delayLargest - delaySmallest) + 1));
        }
        // An early sound plays before its beat is drawn, so the first beat is drawn that much later.
        nextTime = SystemClock.uptimeMillis() + delay + (early ? clickOffset : 0);
        handler.postAtTime(step, stepTime());
        invalidate();
    }

    private long stepTime() {
        return (long) nextTime - (early ? clickOffset : 0);
    }

    /** Plays one part of a beat and schedules the next, each at its time from the start. */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (part == 0) {
                beginBeat();
            }
            play(part == 0 ? sound : subSound, part == 0 ? level : 1f,
                    (long) nextTime + (early ? -clickOffset : clickOffset));
            nextTime += partLength;
            if (++part < parts || nextBeat()) {
                part %= parts;
                handler.postAtTime(this, stepTime());
            } else {
                // The meter has ended: stop once its last sound has played.
                handler.postAtTime(stop, (long) nextTime + (early ? 0 : clickOffset));
            }
        }
    };

    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            stopMet();
        }
    };

    /** Takes the tempo and settings in force now for the beat that begins, and draws it on time. */
    private void beginBeat() {
        double beatLength = 60000.0 / beatsPerMinute;
        String measureLabel = "";
        String beatLabel = "" + (beat + 1);
        sound = beatSound;
        level = 1f;
        parts = 1;
        if (pickUpLeft > 0) {
            beatLabel = "(" + (3 - pickUpLeft) + ")";
        } else if (custom) {
            MeasureData data = measures.get(measure);
            // A beat is 3 eighths when tripple, else 2; the tempo counts tripple beats when
            // dottedQuarterTempo, else dubble ones.
            beatLength = 60000.0 / (beatsPerMinute * (dottedQuarterTempo ? 3 : 2))
                    * (data.getIsTrippleBeat()[beat] ? 3 : 2);
            parts = subdivide ? Math.max(1, data.getBeatSub(beat)) : 1;
            measureLabel = data.getMeasureLabel();
            if (beat == 0) {
                sound = downSound;
            }
        } else {
            parts = subdivide ? subdivision : 1;
            if (beat == 0) {
                sound = downSound;
            } else if (startsGroup()) {
                sound = downSound;
                level = 0.5f;
            }
        }
        partLength = beatLength / parts;

        final String shownBeat = beatLabel, shownMeasure = measureLabel;
        final long time = (long) nextTime;
        final double length = beatLength;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                MetView.this.shownBeat = shownBeat;
                MetView.this.shownMeasure = shownMeasure;
                shownTime = time;
                shownLength = length;
                shownCount++;
                invalidate();
            }
        }, time);
    }

    /** In 5 and 7 the first beat of each later group plays the downbeat sound at half volume. */
    private boolean startsGroup() {
        if (beatsPerMeasure == 5) {
            // altFive 0 is 3+2, 1 is 2+3
            return beat == (altFive == 0 ? 3 : 2);
        }
        if (beatsPerMeasure == 7) {
            // altSeven 0 is 2+2+3, 1 is 2+3+2, 2 is 3+2+2
            return beat == (altSeven == 2 ? 3 : 2) || beat == (altSeven == 0 ? 4 : 5);
        }
        return false;
    }

    /** Moves to the next beat; false when a custom meter that does not repeat has ended. */
    private boolean nextBeat() {
        if (pickUpLeft > 0) {
            pickUpLeft--;
            return true;
        }
        beat++;
        if (!custom) {
            beat %= beatsPerMeasure;
            return true;
        }
        if (beat < measures.get(measure).getBeatsInMeasure()) {
            return true;
        }
        beat = 0;
        if (++measure < measures.size()) {
            return true;
        }
        // Repeats from the first measure after the pickups.
        measure = intro < measures.size() ? intro : 0;
        return repeat;
    }

    private void play(final int id, final float level, long time) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                float v = level * volume / 100f;
                soundPool.play(id, v, v, 1, 0, 1f);
            }
        }, time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), radius = h / 12f;
        canvas.drawColor(Color.rgb(0xFF, 0xF8, 0xE1));
        paint.setColor(Color.rgb(0x21, 0x21, 0x21));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(h / 10f);
        if (!running || shownBeat == null) {
            canvas.drawText(getResources().getString(running ? R.string.waiting : R.string.tap_to_start),
                    w / 2f, h / 2f, paint);
            return;
        }
        canvas.drawText(shownMeasure, w / 6f, h / 8f, paint);
        paint.setTextSize(h / 4f);
        canvas.drawText(shownBeat, w / 6f, h / 2f, paint);

        // The beat's phase, 0 when it is drawn and 1 when the next one is.
        double t = Math.min(1.0, (SystemClock.uptimeMillis() - shownTime) / shownLength);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        if (isBall) {
            double height = (h - 2 * radius) * (1 - Math.pow(Math.abs(2 * t - 1), gravity));
            canvas.drawCircle(w / 2f, (float) (h - radius - height), radius, paint);
        } else {
            double length = h - 2 * radius;
            double angle = (shownCount % 2 == 1 ? 0.5 : -0.5) * Math.cos(Math.PI * t);
            float x = (float) (w / 2f + length * Math.sin(angle)), y = (float) (length * Math.cos(angle));
            paint.setStrokeWidth(radius / 3f);
            canvas.drawLine(w / 2f, 0, x, y, paint);
            canvas.drawCircle(x, y, radius, paint);
        }
        // Redraws on the next frame while it plays.
        invalidate();
    }

    public void setIsBall(boolean isBall) {
        this.isBall = isBall;
    }

    public void setCustomMeter(int total, int intro, int defaultTempo, int[] beatsInMeasure,
            boolean[][] trippleBeat, byte[][] beatSub, boolean dottedQuarterTempo, boolean repeat) {
        measures = MeasureData.createMeasureList(total, intro, 1, beatsInMeasure, trippleBeat, beatSub);
        this.intro = intro;
        this.defaultTempo = defaultTempo;
        this.dottedQuarterTempo = dottedQuarterTempo;
        this.repeat = repeat;
        if (custom) {
            beatsPerMinute = defaultTempo;
        }
    }

    public void setBeatsPerMinute(int beatsPerMinute) {
        this.beatsPerMinute = beatsPerMinute;
    }

    public void setBeatsPerMeasure(int beatsPerMeasure) {
        this.beatsPerMeasure = beatsPerMeasure;
    }

    public void setClickOffset(boolean early, int milliseconds) {
        this.early = early;
        clickOffset = milliseconds;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setSubdivision(int subdivision) {
        this.subdivision = subdivision;
    }

    public void setSubdivide(boolean subdivide) {
        this.subdivide = subdivide;
    }

    public void setDelayedStart(boolean delayedStart) {
        this.delayedStart = delayedStart;
    }

    public void setDelayLargest(int seconds) {
        delayLargest = seconds;
    }

    public void setDelaySmallest(int seconds) {
        delaySmallest = seconds;
    }

    public void setAlt(int altFive, int altSeven) {
        this.altFive = altFive;
        this.altSeven = altSeven;
    }

    public void setTwoBeatPickUp(boolean twoBeatPickUp) {
        this.twoBeatPickUp = twoBeatPickUp;
    }

    /** Custom mode plays the meter at its default tempo; regular mode keeps the tempo it has. */
    public void setCustom(boolean custom) {
        this.custom = custom;
        if (custom) {
            beatsPerMinute = defaultTempo;
        }
    }

    /**
     * Loads the raw resources of these names into the SoundPool, in place of the ones before.
     * MainActivity sends them on every create and resume; unchanged names are not loaded again.
     */
    public void setSounds(String down, String beat, String sub) {
        String names = down + " " + beat + " " + sub;
        if (names.equals(soundNames)) {
            return;
        }
        soundNames = names;
        downSound = load(downSound, down);
        beatSound = load(beatSound, beat);
        subSound = load(subSound, sub);
    }

    private int load(int old, String name) {
        soundPool.unload(old);
        return soundPool.load(getContext(),
                getResources().getIdentifier(name, "raw", getContext().getPackageName()), 1);
    }

    public int getDefaultTempo() {
        return defaultTempo;
    }

    public boolean getCustom() {
        return custom;
    }

    public void stopMet() {
        handler.removeCallbacksAndMessages(null);
        running = false;
        shownBeat = null;
        invalidate();
    }

    /** The fragment is paused. */
    public void timeOut() {
        stopMet();
    }

    /** The fragment is destroyed. */
    public void releaseResources() {
        stopMet();
        soundPool.release();
    }
}
