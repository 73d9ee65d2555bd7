package com.calbetra.snor.view.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.calbetra.snor.R;
import com.calbetra.snor.utils.SnorPreferences;

/**
 * The settings: the current user, 1 or 2, each with their own series, media and strength level.
 * The users' media and results live on storage, so the host is asked for storage access when it
 * is missing.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final SnorPreferences preferences = new SnorPreferences(getActivity());
        RadioGroup users = (RadioGroup) view.findViewById(R.id.settings_user_group);
        users.check(preferences.getInt("cur_user") == 1 ? R.id.settings_user_one : R.id.settings_user_two);
        users.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                preferences.setInt("cur_user", checkedId == R.id.settings_user_one ? 1 : 2);
            }
        });
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ((Refreshable) getActivity()).refresh();
        }
        return view;
    }
}
