// Stand-in for the Google Maps map fragment of Play Services: a plain placeholder view instead of
// map tiles. A tap on it, with a marker added, fires the info-window listener for that marker.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(getActivity());
		placeholder.setBackgroundColor(Color.rgb(170, 211, 223));
		placeholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.clickInfoWindow();
			}
		});
		return placeholder;
	}

	public GoogleMap getMap() {
		return map;
	}
}
