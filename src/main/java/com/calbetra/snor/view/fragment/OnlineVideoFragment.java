/*
 * Lets the user type a link to an online video and saves it to the current user's video list. Save
 * trims the text and accepts it only if MediaUtils.isUrl does. A rejected entry leaves the screen
 * open with a toast. An accepted one is stored through FilmRepository, and the screen is then left
 * through the host's back handling, as the close button also does.
 */
package com.calbetra.snor.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.data.dao.FilmRepository;
import com.calbetra.snor.model.Reading;
import com.calbetra.snor.utils.MediaUtils;
import com.calbetra.snor.utils.SnorPreferences;

/**
 * Screen 5: adds an online video link to the current user's videos and returns to the list.
 */
public class OnlineVideoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_video, container, false);
        final EditText link = (EditText) view.findViewById(R.id.online_video_link);
        view.findViewById(R.id.online_video_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = link.getText().toString().trim();
                // The text is trimmed first, so a link typed with spaces around it is judged and
                // stored without them.
                if (!MediaUtils.isUrl(url)) {
                    Toast.makeText(getActivity(), R.string.online_video_not_link, Toast.LENGTH_SHORT).show();
                    return;
                }
                Reading video = new Reading();
                // The owner is whichever user is stored under cur_user at the moment of saving,
                // and the Reading's name holds the link itself; as DaoTest shows, an inserted
                // entry follows the bundled one in that user's list.
                video.setUser(new SnorPreferences(getActivity()).getInt("cur_user"));
                video.setName(url);
                new FilmRepository(getActivity()).insert(video);
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.online_video_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
