/*
 * Binds a list of MeasureData to rows of the custom_measure layout, each with a label, a
 * beats-per-measure spinner, eight beat buttons with eight subdivision spinners, and a copy
 * button. onBindViewHolder sets labels, selections, button backgrounds and visibility from the
 * data, while the ViewHolder wires every control once to forward taps, touches and selections to
 * six optional listeners along with the row position. Listeners are set through setters and read
 * when each event fires, so they can be set after the adapter is created; a null listener means
 * the event is ignored.
 */
package com.welvitix.metronomemaestrotrial;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/** RecyclerView adapter for the list of custom measures */
public class MeasureAdapter extends RecyclerView.Adapter<MeasureAdapter.ViewHolder> {

    /**
     * Each listener field may stay null; every ViewHolder callback checks before calling it.
     */
    private OnItemClickListener listener;
    private OnBeatItemSelectedListener beatSelectedListener;
    private OnBeatItemTouchListener beatSpinnerTouch;
    private OnItemTouchListener spinnerTouch;
    private OnItemSelectedListener selectedListener;
    private OnCopyClickListener copyListener;


    public void setOnCopyClickListener(OnCopyClickListener copyListener) { this.copyListener = copyListener; }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setOnItemBeatTouchListener(OnBeatItemTouchListener beatSpinnerTouch) { this.beatSpinnerTouch = beatSpinnerTouch;}
    public void setOnBeatItemSelectedListener (OnBeatItemSelectedListener beatSelectedListener) { this.beatSelectedListener = beatSelectedListener;}
    public void setOnItemTouchListen (OnItemTouchListener itemTouchListener) { this.spinnerTouch = itemTouchListener; }
    public void setOnItemSelectedListener (OnItemSelectedListener selectedListener) { this.selectedListener = selectedListener; }


    private List<MeasureData> mMeasureData;
    private Context mContext;
    /**
     * Returns the Context given to the constructor, which onBindViewHolder uses to load the
     * spinner arrays.
     */
    private Context getmContext() {return mContext;}
    /** Constructor for {@link MeasureAdapter}.
     @param mContext reference to activity that calls
     @param mMeasureData reference to list */
    public MeasureAdapter(Context mContext, List<MeasureData> mMeasureData) {
        this.mMeasureData = mMeasureData;
        this.mContext = mContext;
    }
    /** Do on call to create holders for each measure
     @param parent view group to contain view from RecyclerView
     @param viewType type of view
     @return new ViewHolder with View of inflated custom measure layout*/
    @Override
    public MeasureAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View measureView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_measure, parent, false);
        // Views are looked up and listeners attached once per holder here, not on every bind, so
        // recycled rows keep their wiring.
        return new MeasureAdapter.ViewHolder(measureView);
    }
    /** Do on call to bind and set proper data to each measure
     @param holder holder provided by onCreateViewHolder or recycled
     @param position current RecyclerView position that needs associated data */
    @Override
    public void onBindViewHolder(MeasureAdapter.ViewHolder holder, int position) {
        // New ArrayAdapters are built on every bind; all eight subdivision spinners of a row share
        // subAdapter.
        MeasureData measureData = mMeasureData.get(position);
        TextView textView = holder.measureLabelTextView;
        Spinner mainSpinner = holder.measureSpinner;
        ArrayAdapter<CharSequence> meterAdapter = ArrayAdapter.createFromResource(mContext, R.array.beats, R.layout.spinner_gray);
        meterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainSpinner.setAdapter(meterAdapter);
        ArrayAdapter<CharSequence> subAdapter = ArrayAdapter.createFromResource(mContext, R.array.subdivisions, R.layout.spinner_gray);
        subAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Button cpy = holder.copyToButton;
        // The first row has no copy button; every later row shows it.
        if (position < 1) {
            cpy.setVisibility(View.GONE);
        } else {
            cpy.setVisibility(View.VISIBLE);
        }
        for (int i=0; i<8; i++) {
            holder.spinner[i].setAdapter(subAdapter);
        }

        textView.setText(measureData.getMeasureLabel());
        int beat = measureData.getBeatsInMeasure();
        // Spinner index is 8 minus the count, e.g. 3 beats selects index 5 and 8 beats index 0. A
        // programmatic selection change can itself fire onItemSelected, so the selected listeners
        // may run during binding.
        mainSpinner.setSelection(8-beat);
        // getButtonId must return at least eight resource ids, one background per button.
        int[] ids = measureData.getButtonId();
        for (int i=0; i<8; i++) {
            holder.button[i].setBackgroundResource(ids[i]);
            // Subdivisions use the same 8-minus mapping, and all eight spinners are set even when
            // hidden.
            holder.spinner[i].setSelection(8-measureData.getBeatSub(i));
            // Only the first beat pairs of button and spinner are shown; GONE removes the rest
            // from the layout, so a 3-beat measure shows three.
            if (i<beat) {
                holder.button[i].setVisibility(View.VISIBLE);
                holder.spinner[i].setVisibility(View.VISIBLE);
            } else {
                holder.button[i].setVisibility(View.GONE);
                holder.spinner[i].setVisibility(View.GONE);
            }
        }
        return;
    }
    /** Do on call to get size of list
     @return size of data set (invoked by the layout manager) */
    @Override
    public int getItemCount() {
        // The row count follows the list given to the constructor.
        return mMeasureData.size();
    }

    /** Inner customizable viewholder class, holding the views of one measure */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView measureLabelTextView;
        public Spinner measureSpinner;
        public Button[] button;
        public Spinner[] spinner;
        public Button copyToButton;

        /** Constructor for MeasureAdapter.ViewHolder innerclass.
         @param itemView view to be contained within ViewHolder */
        public ViewHolder(final View itemView) {
            super(itemView);
            measureLabelTextView = itemView.findViewById(R.id.measureText);
            measureSpinner = itemView.findViewById(R.id.measureSpinner);
            measureSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The position is read at event time; NO_POSITION, such as during a pending
                    // data change, drops the event.
                    if (spinnerTouch != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            spinnerTouch.onItemTouch(itemView, position, v, event);
                        }
                    }
                    // Returning false lets the spinner still handle the touch and open its
                    // dropdown.
                    return false;
                }
            });
            measureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (selectedListener != null) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            selectedListener.onItemSelected(itemView, adapterPosition, view, position);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            button = new Button[8];
            button[0] = itemView.findViewById(R.id.button1);
            button[1] = itemView.findViewById(R.id.button2);
            button[2] = itemView.findViewById(R.id.button3);
            button[3] = itemView.findViewById(R.id.button4);
            button[4] = itemView.findViewById(R.id.button5);
            button[5] = itemView.findViewById(R.id.button6);
            button[6] = itemView.findViewById(R.id.button7);
            button[7] = itemView.findViewById(R.id.button8);

            spinner = new Spinner[8];
            spinner[0] = itemView.findViewById(R.id.spinner1);
            spinner[1] = itemView.findViewById(R.id.spinner2);
            spinner[2] = itemView.findViewById(R.id.spinner3);
            spinner[3] = itemView.findViewById(R.id.spinner4);
            spinner[4] = itemView.findViewById(R.id.spinner5);
            spinner[5] = itemView.findViewById(R.id.spinner6);
            spinner[6] = itemView.findViewById(R.id.spinner7);
            spinner[7] = itemView.findViewById(R.id.spinner8);

            for (int i = 0; i < 8; i++) {
                // Captures the index 0 to 7 so each callback reports which beat button or spinner
                // raised it.
                final int buttonIndex = i;
                button[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                listener.onItemClick(itemView, position, v, buttonIndex);
                            }
                        }
                    }
                });
                spinner[i].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (beatSpinnerTouch != null) {
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                beatSpinnerTouch.onBeatItemTouch(itemView, position, v, buttonIndex, event);
                            }
                        }
                        return false;
                    }
                });
                spinner[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (beatSelectedListener != null) {
                            int adapterPosition = getAdapterPosition();
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                // Passes the row position, the beat index and the chosen spinner
                                // item position.
                                beatSelectedListener.onBeatItemSelected(itemView, adapterPosition, view, buttonIndex, position);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Tapping it reports this row's position; it is hidden on row 0, so the event comes
            // only from later rows.
            copyToButton = itemView.findViewById(R.id.copyToButton);
            copyToButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (copyListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            copyListener.onCopyClick(itemView, position, v);
                        }
                    }
                }
            });
        }
    }

    /** Inner interface to prepare for calls from {@link MeasureAdapter.ViewHolder} **/
    public interface OnItemClickListener {
        /**
         * beat is the 0-based index of the tapped button within the row.
         */
        public void onItemClick(View itemView, int position, View button, int beat);
    }
    public interface OnCopyClickListener {
        public void onCopyClick(View itemView, int position, View button);
    }
    public interface OnBeatItemTouchListener {
        public void onBeatItemTouch (View itemView, int position, View spinner, int beat, MotionEvent event);
    }
    public interface OnBeatItemSelectedListener {
        /**
         * selection is the item position in the subdivision spinner, mapped from the value as 8
         * minus the value.
         */
        public void onBeatItemSelected (View itemView, int position, View spinner, int beat, int selection);
    }
    public interface OnItemTouchListener {
        public void onItemTouch (View itemView, int position, View spinner, MotionEvent event);
    }
    public interface OnItemSelectedListener {
        /**
         * selection is the item position in the beats spinner, so the beat count is 8 minus
         * selection.
         */
        public void onItemSelected (View itemView, int position, View spinner, int selection);
    }
}
