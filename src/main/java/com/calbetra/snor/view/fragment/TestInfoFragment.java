/*
 * Shows a start button that opens Navigator screen 1 only while ConnectionManager reports a
 * connection, and shows the disconnect toast otherwise.
 */
package com.calbetra.snor.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.view.navigation.Navigator;
import com.calbetra.snor.view.activity.MainActivity;

public class TestInfoFragment extends Fragment {
	private MainActivity mainActivity;
	private Button startButton = null;

	private void setupListeners() {
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The connection is checked on each click, not when the view is made, so a
				// connection made after the screen opened still counts.
				if (getConnectionManager().isConnected()) {
					getNavigator().showScreen(getActivity(), 1);
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private ConnectionManager getConnectionManager() {
		return ConnectionManager.getInstance();
	}

	private Navigator getNavigator() {
		return Navigator.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_test_info, container, false);
		startButton = (Button) view.findViewById(R.id.test_info_start_button);
		setupListeners();
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		// The host must be a MainActivity, since mainActivity is set only by the check above; this
		// screen shows the red line, unlike the selection screens.
		mainActivity.setShowRedLine(true);
		mainActivity.showButtons();
		return view;
	}
}
