// Stand-in for Play Services' map marker: it keeps the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

	final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}
}
