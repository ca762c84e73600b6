/*
 * Hosts a MetView inside a support-library fragment and forwards each setting and query to it
 * unchanged. onCreateView inflates the layout and caches the view, and every forwarding method
 * needs that call to have run first, since metView is null until then. The lifecycle hooks pass
 * pause and destroy on to the view as timeOut and releaseResources. onActivityCreated points the
 * hardware volume keys at the music stream.
 */
package com.welvitix.metronomemaestrotrial;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MetFragment extends Fragment {
	
	private MetView metView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("PIT", "MetFragment onCreate");
        super.onCreateView(inflater, container, savedInstanceState);
   
        // Inflate the layout for this fragment
        View topView = inflater.inflate(R.layout.fragment_met, container, false);
        // Cached here because every setter below and both lifecycle hooks reach the view only
        // through this field.
        metView = topView.findViewById(R.id.metView);
    
        Log.i("PIT", "MetFragment onCreate END");
        return topView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.i("PIT", "MetFragment onActivityCreated");
    	super.onActivityCreated(savedInstanceState);
    	// Makes the device volume buttons adjust STREAM_MUSIC while this activity is showing,
    	// rather than whichever stream Android would pick by default.
    	getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	Log.i("PIT", "MetFragment onActivityCreated END");
   }
    
    @Override
    public void onPause() {
    	Log.i("PIT", "MetFragment onPause");
    	super.onPause();
    	// Runs after the superclass pause, so the view is told to time out each time the fragment
    	// leaves the foreground.
    	metView.timeOut();
    	Log.i("PIT", "MetFragment onPause END");
    }
    
    @Override
    public void onDestroy() {
    	Log.i("PIT", "MetFragment onDestroy");
    	super.onDestroy();
    	// Releasing here rather than in onPause lets a paused fragment resume with the same view
    	// still usable.
    	metView.releaseResources();
    	Log.i("PIT", "MetFragment onDestroy END");
    }
    
    public void setIsBall(boolean isBall) {
		metView.setIsBall(isBall);
    }
    
    public void setCustomMeter(int total, int intro, 
    		int defaultTempo, int[] beatsInMeasureArray, boolean[][] isTrippleBeatArray, byte[][] subdivisionArray, boolean dottedQuarterTempo, boolean repeat) {
    	// Forwards all eight arguments in the same order; the fragment keeps no copy of them, so
    	// the view alone holds the custom meter.
    	metView.setCustomMeter( total,  intro, 
    			defaultTempo, beatsInMeasureArray, isTrippleBeatArray, subdivisionArray, dottedQuarterTempo, repeat);
     }
    
    public void setBeatsPerMinute(int beats) {
    	metView.setBeatsPerMinute(beats);
    }
    
    public void setBeatsPerMeasure(int beats) {
    	metView.setBeatsPerMeasure(beats);
    }
        
    public void setClickOffset(boolean isEarly, int clickOffset) {
    	metView.setClickOffset(isEarly, clickOffset);
    }
    public void setVolume(int volume) {
    	metView.setVolume(volume);
    }
    
    public void setGravity(int gravity) {
    	metView.setGravity(gravity);
    }
    
    public void setSubdivision(int subdivision) {
    	metView.setSubdivision(subdivision);
    }
    
    public void setSubdivide(boolean _subdivide){
    	metView.setSubdivide(_subdivide);
    }
    
    public void setDelayedStart(boolean _delayedStart){
		metView.setDelayedStart(_delayedStart);
    }
    
    public void setDelayLargest(int _delayLargest){
    	metView.setDelayLargest(_delayLargest);
    }
    
    public void setDelaySmallest(int _delaySmallest){
    	metView.setDelaySmallest(_delaySmallest);
    }
    
    public void setAlt(int altFive, int altSeven) {
    	metView.setAlt(altFive, altSeven);
    }
    
    public void setTwoBeatPickUp(boolean _twoBeatPickUp) {
    	metView.setTwoBeatPickUp(_twoBeatPickUp);
    }
    
    public void setCustom(boolean _isCustom) {
    	metView.setCustom(_isCustom);
    }
        
    public void setSounds(String downString, String beatString, String subString) {
		metView.setSounds(downString, beatString, subString);
    }      
    public int getDefaultTempo() {
    	return metView.getDefaultTempo();
    }

    public boolean getIsCustom() {
    	// Reads the view's getCustom under the name getIsCustom, so callers of this fragment and
    	// of the view use different getter names for the same flag.
    	return metView.getCustom();
    }
    
    public void stopMet() {
    	metView.stopMet();
    }
}
