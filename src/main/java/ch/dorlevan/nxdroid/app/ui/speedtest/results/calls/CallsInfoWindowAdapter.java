/*
 * Fills a map marker's info window with the marker's title and snippet. getInfoWindow returns null
 * so the map keeps its default frame and asks getInfoContents, which inflates a layout through the
 * owning map fragment's activity.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.view.View;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

final class CallsInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
	
	final CallsMapFragment fragment;
	
	CallsInfoWindowAdapter(CallsMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
		return null;
	}

	@Override
	public final View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
		View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
		((TextView) view.findViewById(R.id.Title)).setText(marker.getTitle());
		((TextView) view.findViewById(R.id.Snippet)).setText(marker.getSnippet());
		return view;
	}
}
