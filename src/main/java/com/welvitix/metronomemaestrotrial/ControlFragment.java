/*
 * Builds the metronome's control panel (tempo, beats per measure, subdivision and custom-pattern
 * controls) and forwards each change to the MetFragment found by id in the same fragment manager.
 * onCreateView sets the defaults of 100 bpm, 4 beats, subdivision off and the name "Default", then
 * wires the buttons, the spinner and the long-click dialogs. Each handler edits this fragment's
 * fields and then calls one of the update methods, each of which looks up the MetFragment and
 * passes it a single value. The subdivision amount and the list of tags are held by MainActivity,
 * which the dialogs read and write. Opening a dialog, picking a meter or toggling custom mode
 * first calls stopMet.
 */
package com.welvitix.metronomemaestrotrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ControlFragment extends Fragment{

    private TextView bpmTextView, beatsTextView;
    private Spinner beatsSpinner;
    private ArrayAdapter beatsArray;
    private Button minusButton, plusButton, subdivideButton, customButton;
    private View controlView;
    private int beatsPerMeasure; //starts at 4, matching the spinner's initial selection
    /**
     * The plus, minus, seekbar and tap paths keep this between 40 and 240. setTempo and the
     * default tempo taken from MetFragment write it with no range check.
     */
    private int beatsPerMinute;
    /**
     * custom is never set in onCreateView, so it starts false. While it is true, the subdivide
     * long-click does nothing and the meter spinner is hidden.
     */
    private boolean subdivide, custom;
    private TextView customControlTextView;
    private String customName;
    /**
     * Time of the previous tap in epoch milliseconds. It starts at 0 and is kept across openings
     * of the tempo dialog, so the first tap in a new dialog is timed against the last tap of an
     * earlier one.
     */
    private double tapTime;
    /**
     * Working copy used by the subdivide dialog. It is loaded from MainActivity when the dialog
     * opens and written back only when OK is pressed.
     */
    private int subdivision;
    private Context context;
    /**
     * Name picked in the open dialog but not yet applied. It becomes customName only when OK is
     * pressed.
     */
    private String newName;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.fragment_control, container, false);
        subdivide = false;
        beatsPerMeasure = 4;
        beatsPerMinute = 100;
        customName = "Default";
        // showOpenCustomDialog replaces this with the activity, and that value is what the cancel
        // toast uses.
        context = getContext();

        bpmTextView = controlView.findViewById(R.id.bpmTextView);
        beatsTextView = controlView.findViewById(R.id.beatsTextView);
        customControlTextView = controlView.findViewById(R.id.customControlTextView);
        subdivideButton = controlView.findViewById(R.id.subdivideButton);
        customButton = controlView.findViewById(R.id.complexButton);
        plusButton = controlView.findViewById(R.id.plusButton);
        minusButton = controlView.findViewById(R.id.minusButton);


        customControlTextView.setText(customName);

//        opens up bpm dialog on long click
        View.OnLongClickListener bpmLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showBeatsPerMinuteDialog();
                return true;
            }
        };
        bpmTextView.setOnLongClickListener(bpmLongClickListener);

        View.OnClickListener bpmListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBeatsPerMinuteDialog();
            }
        };
        bpmTextView.setOnClickListener(bpmListener);


//        changes bpm on click and updates
        View.OnClickListener onMinusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floor of 40 matches the seekbar offset used in the tempo dialog, so the two
                // must change together.
                if(beatsPerMinute>40){
                    beatsPerMinute--;
                    updateBeatsPerMinute();
                }
            }
        };
        minusButton.setOnClickListener(onMinusClickListener);

//        changes bpm on click and updates
        View.OnClickListener onPlusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(beatsPerMinute<240){
                    beatsPerMinute++;
                    updateBeatsPerMinute();
                }
            }
        };
        plusButton.setOnClickListener(onPlusClickListener);

//        opens subdivide dialog on long click, doesn't allow dialog during custom
        View.OnLongClickListener subdivideLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!custom) {
                    showSubdivideDialog();
                }
                return true;
            }
        };
        subdivideButton.setOnLongClickListener(subdivideLongClickListener);

//        changes button states and updates fragment
        View.OnClickListener subdivisionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the on/off state and matches the button background to it. Only the boolean
                // is sent to MetFragment; the subdivision amount stays whatever MainActivity
                // holds.
                if(subdivide==true){
                    subdivide=false;
                    subdivideButton.setBackgroundResource(R.drawable.ic_button_off_24dp);
                } else{
                    subdivide=true;
                    subdivideButton.setBackgroundResource(R.drawable.ic_button_on_24dp);
                }
                updateSubdivide();
            }

        };

        subdivideButton.setOnClickListener(subdivisionListener);

//        builds spinner and its listener
        beatsArray = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.beats, R.layout.spinner_black);
        beatsArray.setDropDownViewResource(R.layout.spinner_dropdown_gray);
        beatsSpinner = controlView.findViewById(R.id.beatsSpinner);
        beatsSpinner.setAdapter(beatsArray);
        // Positions map to beats as 8 - position, so index 4 gives the starting 4 beats set above.
        beatsSpinner.setSelection(4); // start at 4/4


        beatsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stopMet();
                // Reverses the list order: position 0 gives 8 beats and position 4 gives 4. This
                // only works if the beats array is ordered from 8 downward.
                beatsPerMeasure=8-position;
                updateBeatsPerMeasure();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

//        opens dialog for searching for custom tags
        View.OnLongClickListener customLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showOpenCustomDialog();
                return true;
            }
        };
        customButton.setOnLongClickListener(customLongClickListener);

        View.OnClickListener complexListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMet();
                // Turning custom mode off only swaps the visible views back. Tempo and meter are
                // left as they were.
                if(custom) {
                    custom=false;
                    customButton.setBackgroundResource(R.drawable.ic_button_off_24dp);
                    beatsTextView.setVisibility(View.VISIBLE);
                    beatsSpinner.setVisibility(View.VISIBLE);
                    customControlTextView.setVisibility(View.GONE);
                } else {
                    custom=true;
                    customButton.setBackgroundResource(R.drawable.ic_button_on_24dp);
                    beatsTextView.setVisibility(View.GONE);
                    beatsSpinner.setVisibility(View.GONE);
                    customControlTextView.setVisibility(View.VISIBLE);

                    // Enabling custom mode loads the MetFragment's default tempo and shows it. The
                    // value is not sent back through updateBeatsPerMinute.
                    MetFragment metFragment = (MetFragment) getFragmentManager()
                            .findFragmentById(R.id.metFragment);
                    beatsPerMinute = metFragment.getDefaultTempo();
                    bpmTextView.setText(beatsPerMinute + "");
                }
                // Sent after the views switch, whichever way the toggle went.
                updateCustom();
            }
        };

        customButton.setOnClickListener(complexListener);

        return controlView;
    }

    public void showBeatsPerMinuteDialog(){
        stopMet();
//        opens dialog for tempo changing
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView;

        dialogView = inflater.inflate(R.layout.beats_dialog, null);
        final TextView bpmDialogText = dialogView.findViewById(R.id.txtItem1);
        builder.setTitle(R.string.dialog_bpm);
        builder.setView(dialogView);

        final SeekBar seekBar = dialogView.findViewById(R.id.seekBar1);
        // The seekbar's progress is the tempo minus 40, so 100 bpm becomes progress 60 and
        // progress 0 means 40 bpm.
        seekBar.setProgress(beatsPerMinute - 40);
        bpmDialogText.setText(getResources().getText(R.string.bpmc) + " " + beatsPerMinute);

//        allows user to use seekbar to change tempo
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each seekbar move is applied to the metronome straight away. The dialog
                        // has no separate commit step.
                        beatsPerMinute = progress + 40;
                        bpmDialogText.setText(getResources().getText(R.string.bpmc) + " " + beatsPerMinute);
                        updateBeatsPerMinute();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    } // Required

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } //  method

                }
        );

//        allows user to use minus button to change tempo in dialog box
        Button minusDialogButton = dialogView.findViewById(R.id.minusDialogButton);
        minusDialogButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(beatsPerMinute>40){
                    beatsPerMinute--;
                    // setProgress also fires onProgressChanged with fromUser false, which
                    // recomputes the same tempo from progress. The "- 40" here must stay the
                    // inverse of the "+ 40" in that listener.
                    seekBar.setProgress(beatsPerMinute - 40);
                    bpmDialogText.setText(getResources().getText(R.string.bpmc) + " " + beatsPerMinute);
                    updateBeatsPerMinute();
                }
            }
        });

//        allows user to use plus button to change tempo in dialog box
        Button plusDialogButton = dialogView.findViewById(R.id.plusDialogButton);
        plusDialogButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(beatsPerMinute<240){
                    beatsPerMinute++;
                    seekBar.setProgress(beatsPerMinute - 40);
                    bpmDialogText.setText(getResources().getText(R.string.bpmc) + " " + beatsPerMinute);
                    updateBeatsPerMinute();
                }
            }
        });

//        allows user to tap along to determine tempo in dialog box
        Button tapDialogButton = dialogView.findViewById(R.id.tapDialogButton);
        tapDialogButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                double earlierTapTime = tapTime;
                tapTime = System.currentTimeMillis();
                // Converts the gap between two taps into beats per minute. For example, taps 500
                // ms apart give 60000 / 500 = 120, and a 1600 ms gap gives 37.
                int roughBpm = (int)(60000.0 / (tapTime - earlierTapTime));
                // Accepts only 40 to 240 after truncation. A 249 ms gap gives 240 and is kept; a
                // 248 ms gap gives 241 and is ignored.
                boolean withinBound = (roughBpm > 39) & (roughBpm < 241);
                if (withinBound){
                    beatsPerMinute = roughBpm;
                    seekBar.setProgress(beatsPerMinute - 40);
                    bpmDialogText.setText(getResources().getText(R.string.bpmc) + " " + beatsPerMinute);
                    updateBeatsPerMinute();
                }
//                there is no tap time initialisation, so the first tap is useless

            }
        });

        builder.setPositiveButton(getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every tempo change has already been applied while the dialog was open, so OK
                // only closes it.
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    public void showSubdivideDialog(){
        stopMet();
//        opens dialog for subdivision changing
        subdivision = ((MainActivity) getActivity()).getSubdivision();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.subdivide_dialog, null);

        ArrayAdapter dialogAdapter = ArrayAdapter.createFromResource(controlView.getContext(), R.array.subdivisions, R.layout.spinner_white);
        dialogAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner dialogspinner = dialogView.findViewById(R.id.subdivideDialogSpinner);
        dialogspinner.setAdapter(dialogAdapter);
        // Uses the same 8 - position mapping as the meter spinner, so a subdivision of 3 selects
        // position 5.
        dialogspinner.setSelection(8-subdivision);

//        displays dialog, where user may change subdivision
        builder.setTitle(R.string.dialog_subdivide);
        builder.setView(dialogView);
        dialogspinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only the local field changes here. Closing the dialog without OK leaves
                        // MainActivity's value as it was.
                        subdivision= 8-position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );
        builder.setPositiveButton(getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ((MainActivity) getActivity()).setSubdivision(subdivision);
                subdivide = true;
                subdivideButton.setBackgroundResource(R.drawable.ic_button_on_24dp);
                updateSubdivide();
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();

    }

    public void showOpenCustomDialog(){
//        opens dialog for choosing one of the tags from MainActivity
        stopMet();
        context = getActivity();


        AlertDialog.Builder openBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.open_dialog, null);

        openBuilder.setTitle(R.string.dialog_title_open);
        openBuilder.setView(dialogView);
        // Starts from the current name, so pressing OK without tapping a row keeps the same name
        // but still turns custom mode on.
        newName = customName;

        // The adapter is built on the list returned by MainActivity, so the rows show exactly that
        // list.
        final ArrayList<String> tags = ((MainActivity) getActivity()).getTags();

        final ListView nameListView = dialogView.findViewById(R.id.nameListView);
        final ArrayAdapter<String> tagAdapter = new ArrayAdapter<String>(context, R.layout.list_item, tags);
        nameListView.setAdapter(tagAdapter);
        nameListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        openBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Applies the pending name here, on screen and in MainActivity, before custom mode
                // is enabled.
                customName = newName;
                customControlTextView.setText(customName);
                ((MainActivity) getActivity()).changeCustom(customName);
                custom=true;
                customButton.setBackgroundResource(R.drawable.ic_button_on_24dp);
                beatsTextView.setVisibility(View.GONE);
                beatsSpinner.setVisibility(View.GONE);
                customControlTextView.setVisibility(View.VISIBLE);
                // custom is sent to MetFragment before its default tempo is read, so the tempo
                // shown is whatever MetFragment reports after changeCustom and setCustom.
                updateCustom();
                MetFragment metFragment = (MetFragment) getFragmentManager()
                        .findFragmentById(R.id.metFragment);
                beatsPerMinute = metFragment.getDefaultTempo();
                bpmTextView.setText(beatsPerMinute + "");
                dialog.dismiss();
            }
        });
        openBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only shows a centred toast. The name, the mode and newName stay as
                // they were.
                Toast toast = Toast.makeText(context, getResources().getString(R.string.dialog_open_cancelled), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                dialog.dismiss();
            }
        });

        nameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped tag by its position in the same list the adapter shows.
                newName = tags.get(position);
                nameListView.setSelection(position);

            }
        });

        AlertDialog openDialog = openBuilder.create();
        // Asks for the soft keyboard to be shown whenever the dialog window has focus.
        openDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        openDialog.show();
    }

    /**
     * Updates the field and label only. MetFragment and MainActivity are not told.
     */
    public void setCustomName(String customName){
        this.customName = customName;
        customControlTextView.setText(this.customName);

    }

    /**
     * Sets the tempo field and label without clamping to 40 to 240, and without passing the value
     * to MetFragment.
     */
    public void setTempo(int beatsPerMinute){
        this.beatsPerMinute = beatsPerMinute;
        bpmTextView.setText(this.beatsPerMinute + "");
    }

    /**
     * Refreshes the label and then sends the current tempo. Every tempo path in this class ends
     * here except setTempo and entering custom mode.
     */
    public void updateBeatsPerMinute(){

        bpmTextView.setText(beatsPerMinute + "");

        // findFragmentById returns null if no fragment has this id, and the call below would then
        // throw. Each update method and stopMet rely on MetFragment being attached with this id.
        MetFragment metFragment = (MetFragment) getFragmentManager()
                .findFragmentById(R.id.metFragment);
        metFragment.setBeatsPerMinute(beatsPerMinute);
    }

    public void updateBeatsPerMeasure(){
        MetFragment metFragment = (MetFragment) getFragmentManager()
                .findFragmentById(R.id.metFragment);
        // Sends the meter the spinner handler has just computed from its position.
        metFragment.setBeatsPerMeasure(beatsPerMeasure);
    }

    public void updateSubdivide(){
        MetFragment metFragment = (MetFragment) getFragmentManager()
                .findFragmentById(R.id.metFragment);
        // Sends only the on/off flag. The subdivision amount reaches the metronome through
        // MainActivity.setSubdivision.
        metFragment.setSubdivide(subdivide);
    }

    public void updateCustom(){
        MetFragment metFragment = (MetFragment) getFragmentManager()
                .findFragmentById(R.id.metFragment);
        // Sends the flag after the caller has already switched the visible views.
        metFragment.setCustom(custom);
    }

    /**
     * Called at the start of the dialogs, the spinner handler and the custom toggle, so the
     * metronome is halted before those settings change.
     */
    public void stopMet(){
        MetFragment metFragment = (MetFragment) getFragmentManager()
                .findFragmentById(R.id.metFragment);
        metFragment.stopMet();
    }


}
