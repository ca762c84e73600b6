/*
 * Holds one measure's settings: a label, a beat count, and per-beat arrays of tripple flags,
 * button drawable ids and subdivision bytes. createMeasureList builds the whole list from parallel
 * per-measure input arrays. It puts pickup measures' labels in parentheses, numbers the remaining
 * measures, and picks each button drawable from its beat's tripple flag. After setIsTrippleBeat
 * changes flags, resetButtonIds recomputes the drawables. The per-beat accessors index straight
 * into the arrays, so beat must stay below their length, which is 8 for measures built by
 * createMeasureList.
 */
package com.welvitix.metronomemaestrotrial;

import java.util.ArrayList;

public class MeasureData {
	private static int lastMeasureNumber;
	private String measureLabel;
	private int beatsInMeasure;
	private boolean[] isTrippleBeat;
	public int[] buttonId;
	private byte[] beatSub;
	
	/**
	 * Keeps the passed arrays themselves, not copies, so a change made through the caller's
	 * reference or through this object is seen by both.
	 */
	public MeasureData(String _measureLabel, int _beatsInMeasure,
			boolean[] _isTrippleBeat, int[] _buttonId, byte[] _beatSub) {
		measureLabel = _measureLabel;
		beatsInMeasure = _beatsInMeasure;
		isTrippleBeat = _isTrippleBeat;
		buttonId = _buttonId;
		beatSub = _beatSub;
	}
	
	// Sets each beat's button drawable from whether that beat is tripple or dubble
	public void resetButtonIds() {
		// Assumes both arrays hold at least 8 entries; a shorter one throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < 8; i++) {
			if(isTrippleBeat[i]) {
				buttonId[i] = R.drawable.ic_button_tripple;
			}
			else {
				buttonId[i] = R.drawable.ic_button_dubble;
			}
		}
	}
	
	public String getMeasureLabel() {
		return measureLabel;
	}
	public void setMeasureLabel(String _measureLabel) {
		measureLabel = _measureLabel;
	}
	public int getBeatsInMeasure() {
		return beatsInMeasure;
	}
	public void setBeatsInMeasure(int _beatsInMeasure) {
		beatsInMeasure = _beatsInMeasure;
	}
	public boolean[] getIsTrippleBeat() {
		return isTrippleBeat;
	}
	public void setIsTrippleBeat(boolean _isTrippleBeat, int beat) {
		isTrippleBeat[beat] = _isTrippleBeat;
	}
	public int[] getButtonId() {
		return buttonId;
	}
	public void setButtonId(int _buttonId, int beat) {
		buttonId[beat]= _buttonId;
	}
	
	public void setBeatSub(byte _beatSub, int beat) {
		beatSub[beat] = _beatSub;
	}
	
	public byte getBeatSub(int beat) {
		return beatSub[beat];
	}
	
	
	
	/**
	 * Builds measureCount measures. Each input array needs at least measureCount rows, and every row
	 * needs at least 8 entries.
	 */
	static public ArrayList<MeasureData> createMeasureList(int measureCount, int pickupLength, int offSet, int[] beatsInMeasureArray, boolean[][] isTrippleBeatArray, byte[][] subdivisionArray ) {
        ArrayList<MeasureData> measureList = new ArrayList<MeasureData>();
        for (int i = 0; i < measureCount; i++) {
        	String measureLabelN;
        	if (i < pickupLength) {
        		measureLabelN = "(" + (i+1) + ")";
        	}
        	else {
        		// Non-pickup measures count from offSet. With pickupLength 2 and offSet 1, i = 2
        		// gives 2 + 1 - 2 + 1 - 1 = 1, so the labels run (1), (2), 1, 2 and so on.
        		measureLabelN = "" + (i+1 - pickupLength + offSet -1) ;
        	}
        	
        	int beatsInMeasureN = beatsInMeasureArray[i];
        	// Copies the row's first 8 flags into a fresh array, so each measure owns its state
        	// and later edits never reach the input arrays.
        	boolean[] isTrippleN = new boolean[8];
        	int[] buttonIdN = new int[8];
        	for(int j = 0; j < 8; j++) {
        		isTrippleN[j] = isTrippleBeatArray[i][j];
        		if(isTrippleN[j]) {
        			buttonIdN[j] = R.drawable.ic_button_tripple;
        		}
        		else {
        			buttonIdN[j] = R.drawable.ic_button_dubble;
        		}
        	}
        	
        	byte[] beatSubN = new byte[8];
        	for(int j = 0; j < 8; j++) {
        		beatSubN[j] = subdivisionArray[i][j];
        	}
        	measureList.add( new MeasureData(measureLabelN,beatsInMeasureN,isTrippleN ,buttonIdN, beatSubN));
        }

	    return measureList;
	}

	
	
}
