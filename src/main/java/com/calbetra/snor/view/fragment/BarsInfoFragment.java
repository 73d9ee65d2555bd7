/*
 * Explains the bars training and starts it: the start button opens screen 2 through Navigator,
 * which puts the bars session in the host's fragment container and adds it to the back history,
 * but only while the sensor is connected; otherwise a short disconnection toast appears.
 */
package com.calbetra.snor.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

/**
 * Screen 16: explains the bars training before it starts in the first series; its start button
 * opens screen 2 only while the device is connected.
 */
public class BarsInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bars_info, container, false);
		view.findViewById(R.id.bars_info_start_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connection is checked at click time, not when the view is built, so a sensor
				// that connects or drops while this screen is open is taken into account.
				if (ConnectionManager.getInstance().isConnected()) {
					Navigator.getInstance().showScreen(getActivity(), 2);
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The host must be a MainActivity, or this cast throws.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setShowRedLine(true);
		mainActivity.showButtons();
		return view;
	}
}
