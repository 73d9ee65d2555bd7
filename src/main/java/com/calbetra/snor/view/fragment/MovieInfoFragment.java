/*
 * Offers two actions. Choosing media always opens screen 10. Starting a session opens screen 3
 * only while ConnectionManager reports a connection, and otherwise shows a short disconnect toast.
 * onCreateView binds both buttons before wiring them, then asks the hosting MainActivity to show
 * its red line and buttons.
 */
package com.calbetra.snor.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

public class MovieInfoFragment extends Fragment {

    private MainActivity activity;

    private Button chooseMediaButton = null;
    private Button startSessionButton = null;

    private void setupClickListeners() {
        chooseMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().showScreen(getActivity(), 10);
            }
        });

        startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection is checked at tap time, not when the view is built, so a link
                // lost after the screen opens still blocks the session.
                if(getConnectionManager().isConnected()) {
                    getNavigator().showScreen(getActivity(), 3);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_info, container, false);

        chooseMediaButton = (Button) view.findViewById(R.id.chooseMediaButton);
        startSessionButton = (Button) view.findViewById(R.id.startSessionButton);
        // This must come after both lookups, because setupClickListeners dereferences the two
        // button fields.
        setupClickListeners();

        if (getActivity() instanceof  MainActivity) {
            activity = (MainActivity) getActivity();
        }

        activity.setShowRedLine(true);
        activity.showButtons();
        return view;
    }
}
