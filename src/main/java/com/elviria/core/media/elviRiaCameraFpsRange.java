/*
 * Keeps the {min, max} preview fps pairs reported for one camera, in the order they were added,
 * and reads them back by index. Both getters return 0 for an index past the end.
 */
package com.elviria.core.media;

import java.util.ArrayList;

class elviRiaCameraFpsRange {

	class Fps {
		int minimumFps = 0;
		int maximumFps = 0; 
		
		/**
		 * Expects at least two elements: index 0 is the minimum and index 1 is the maximum.
		 */
		public Fps( int[] minmax_fps ) {
			minimumFps = minmax_fps[0];
			maximumFps = minmax_fps[1];
		}
		
	}
	
	private ArrayList<Fps> ranges = new ArrayList<Fps>();
	
	public elviRiaCameraFpsRange() {
	}
	
	public void add( int[] minmax_fps) {
		ranges.add(new Fps(minmax_fps));
	}
	
	public int getCount() {
		return ranges.size();
	}
	
	public int getMaximum( int idx ) {
		int max = 0;
		if ( idx < ranges.size() )
				max = ranges.get(idx).maximumFps;
		return max;
	}
	
	public int getMinimim( int idx ) {
		int min = 0;
		if ( idx < ranges.size() )
				min = ranges.get(idx).minimumFps;
		return min;
	}	
}
