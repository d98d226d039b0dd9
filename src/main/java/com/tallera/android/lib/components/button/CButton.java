/*
 * Builds the shared button row view from a label, an optional photo or icon, and an optional
 * second line. The second line comes from a ButtonDescription and can hold a translated text, a
 * date or date range, or a distance from the device's last known location. String ids are resolved
 * through StringManager, and images load asynchronously through LoadIconTask. processDistance
 * reads the location providers and computes the distance for the DISTANCE case.
 */
package com.tallera.android.lib.components.button;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Components;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The button row shared by button-like components.
 */
public class CButton {

	private static final String TAG = "TalleraLib CButton";

	/**
	 * Inflates the button row: the label on the first line, the description on the second, and
	 * the photo or the icon on the left. The overlay on top takes the clicks; its shape follows
	 * the siblings.
	 */
	public static View initView(Context context, ViewGroup parent, Sibling previousSibling,
			Sibling nextSibling, String label, String photo, String icon,
			ButtonDescription description) {
		// Inflates with the themed context from Components rather than the caller's context. The
		// caller's context is still used for the icon tasks and the location service.
		View view = LayoutInflater.from(Components.getContext()).inflate(R.layout.cbutton, parent, false);

		ImageView ivwImage = (ImageView) view.findViewById(R.id.cbutton_ivwImage);
		ImageView ivwIcon = (ImageView) view.findViewById(R.id.cbutton_ivwIcon);
		View rltDescription = view.findViewById(R.id.cbutton_rltDescription);
		ImageView ivwDescriptionIcon = (ImageView) view.findViewById(R.id.cbutton_ivwDescriptionIcon);
		TextView tvwFirstLine = (TextView) view.findViewById(R.id.cbutton_tvwFirstLine);
		TextView tvwSecondLine = (TextView) view.findViewById(R.id.cbutton_tvwSecondLine);
		View overlay = view.findViewById(R.id.overlayLayout);

		// An open edge is a horizontal rule or nothing, as in CBuy
		boolean openAbove = Sibling.NONE == previousSibling || Sibling.HR == previousSibling;
		boolean openBelow = Sibling.NONE == nextSibling || Sibling.HR == nextSibling;
		// Example: previous NONE and next COMPONENT give openAbove only, so the first selector is
		// used. With COMPONENT on both sides, the middle selector is used.
		if (openAbove && openBelow)
			overlay.setBackgroundResource(R.drawable.component_overlay_single_selector);
		else if (openAbove)
			overlay.setBackgroundResource(R.drawable.component_overlay_first_selector);
		else if (openBelow)
			overlay.setBackgroundResource(R.drawable.component_overlay_last_abovelined_selector);
		else
			overlay.setBackgroundResource(R.drawable.component_overlay_middle_selector);

		StringManager sm = StringManager.getInstance();
		// The label is a string id, not display text.
		tvwFirstLine.setText(sm.getString(label));

		if (description != null) {
			rltDescription.setVisibility(View.VISIBLE);
			// getType upper-cases the JSON "type" before ButtonType.valueOf, so a value that names
			// no constant throws IllegalArgumentException here.
			switch (description.getType()) {
			case TEXT:
				tvwSecondLine.setText(sm.getString(description.getData()));
				break;
			case DATE:
				// Example: "A-B" splits into two Unix-second values, each formatted, then joined
				// as "date - date". A single value gives one date.
				String[] split = description.getData().split("-");
				for (int i = 0; i < split.length; i++) {
					split[i] = StringCommons.formatDate(split[i]);
				}
				tvwSecondLine.setText(StringUtils.join(split, " - "));
				break;
			case DISTANCE:
				// -1 is the sentinel from processDistance for no known location. In that case the
				// translated "distance_unavailable" text is shown.
				float distance = processDistance(context, description.getData());
				tvwSecondLine.setText(distance != -1 ? StringCommons.formatDistance(distance)
						: sm.getString("distance_unavailable"));
				break;
			case AVAILABILITY:
				// A plain button has no availability URL, so nothing would fill the line
				rltDescription.setVisibility(View.GONE);
				break;
			}

			if (description.getColor() != null) {
				try {
					// Color.parseColor throws IllegalArgumentException for an unknown colour. The
					// error is logged and the default text colour is kept.
					tvwSecondLine.setTextColor(Color.parseColor(description.getColor()));
				} catch (IllegalArgumentException ex) {
					Log.e(TAG, "Invalid description color: " + description.getColor());
				}
			}

			if (description.getIcon() != null) {
				ivwDescriptionIcon.setVisibility(View.VISIBLE);
				MiscMethods.startTask(new LoadIconTask(context, sm.getString(description.getIcon()),
						ivwDescriptionIcon, null));
			}
		}

		// The photo takes precedence over the icon. When neither is given, the whole icon area is
		// hidden, so the text takes its space.
		if (photo != null) {
			ivwImage.setVisibility(View.VISIBLE);
			MiscMethods.startTask(new LoadIconTask(context, sm.getString(photo), ivwImage, null));
		} else if (icon != null) {
			ivwIcon.setVisibility(View.VISIBLE);
			MiscMethods.startTask(new LoadIconTask(context, sm.getString(icon), ivwIcon, null));
		} else {
			view.findViewById(R.id.icon_lay).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * @param latLon the place as "latitude,longitude"
	 * @return the distance in metres from the newest last known location, or -1 when no location
	 *         is known
	 */
	public static float processDistance(Context context, String latLon) {
		// Takes the newest fix across all enabled providers, judged by Location.getTime, not by
		// accuracy.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
					lastLocation = location;
				}
			}
		} catch (SecurityException ex) {
			Log.e(TAG, "No permission to read the location: " + ex.getMessage());
		}
		if (lastLocation == null)
			return -1;

		// Expects "latitude,longitude". trim allows spaces around either number, for example
		// "48.1, 11.5".
		String[] split = latLon.split(",");
		// The provider name only satisfies the Location constructor; only the coordinates matter
		// for distanceTo.
		Location place = new Location(lastLocation.getProvider());
		place.setLatitude(Double.parseDouble(split[0].trim()));
		place.setLongitude(Double.parseDouble(split[1].trim()));
		// Location.distanceTo returns metres, which StringCommons.formatDistance then formats.
		return lastLocation.distanceTo(place);
	}
}
