package com.fenlara.lib.data;

import java.io.Serializable;

/**
 * One point of an itinerary, in microdegrees.
 */
public class Coord implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int latitudeE6;
	public final int longitudeE6;

	/**
	 * Microdegrees are degrees times 1,000,000: 36.5 degrees is 36500000.
	 */
	public Coord(int latE6, int lonE6) {
		latitudeE6 = latE6;
		longitudeE6 = lonE6;
	}
}
