/*
 * Lets the current user pick, add and delete videos, and open an online screen. Picking saves the
 * video as that user's current video, writes its URI with position 0 into the user's current
 * series, and then goes back. onCreate builds the adapter and data objects, and onCreateView binds
 * the views and reads the user and series ids. onResume reloads the user's videos from
 * FilmRepository each time the screen shows. Videos added through CustomGalleryActivity are saved
 * in onActivityResult and appear on that reload with the last row checked; otherwise the stored
 * choice is restored.
 */
package com.calbetra.snor.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.core.adapter.VideoAdapter;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.FilmRepository;
import com.calbetra.snor.model.Reading;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.navigation.Navigator;
import com.calbetra.snor.view.activity.CustomGalleryActivity;
import com.calbetra.snor.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectVideoFragment extends Fragment {
	private SnorPreferences preferences;
	private VideoAdapter videoAdapter;
	private FilmRepository videoDao;
	private FilmCleaner seriesDao;
	private int userId;
	/**
	 * Read in onCreateView from cur_series_one or cur_series_two; the select button uses it with
	 * userId to find the series.
	 */
	private int seriesId;
	private MainActivity mainActivity;
	/**
	 * Tag for the gallery request; onActivityResult ignores any other code.
	 */
	private final int requestCode = 1;
	private Button onlineButton = null;
	private Button addButton = null;
	private Button deleteButton = null;
	private Button selectButton = null;
	private Button closeButton = null;
	private ListView videoList = null;

	private void setupListeners() {
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AppState.stopServiceOnStop = false;
				Intent intent = new Intent(getActivity(), CustomGalleryActivity.class);
				// The folder screen passes false here; this screen passes true and expects a
				// "videoList" string list back.
				intent.putExtra("custom_gallery", true);
				startActivityForResult(intent, requestCode);
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int position = videoList.getCheckedItemPosition();
				if (position != ListView.INVALID_POSITION) {
					// The bundled nature video is the default that restoreSelection falls back to,
					// so it is refused with a toast.
					if (videoAdapter.getItemAt(position).getName().equals("android.resource://com.calbetra.snor/raw/nature")) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.cant_delete_default),
								Toast.LENGTH_SHORT).show();
					} else {
						// Keep the index, which now holds the following row, or step back one when
						// the last row goes; a result of -1 is ignored by selectItem.
						int newPosition = position;
						if (position == videoAdapter.getCount() - 1) {
							newPosition = videoAdapter.getCount() - 2;
						}
						videoDao.delete(videoAdapter.getItemAt(position).getName());
						videoAdapter.remove(position);
						selectItem(newPosition);
					}
				}
			}
		});
		selectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int position = videoList.getCheckedItemPosition();
				if (position != AdapterView.INVALID_POSITION) {
					// Only users 1 and 2 have a stored video; for any other id nothing is saved
					// before going back.
					if (preferences.getInt("cur_user") == 1) {
						preferences.setString("cur_video_one",
								videoAdapter.getItemAt(position).getName());
						Settings series = seriesDao.find(userId, seriesId);
						if (series != null) {
							// The series takes the chosen video's URI and restarts at position 0.
							// With no stored series, only the preference changes.
							series.setVideoUri(videoAdapter.getItemAt(position).getName());
							series.setPosition(0L);
							seriesDao.update(seriesDao.find(userId, seriesId)
									.getId(), series);
						}
					}
					if (preferences.getInt("cur_user") == 2) {
						preferences.setString("cur_video_two",
								videoAdapter.getItemAt(position).getName());
						Settings series = seriesDao.find(userId, seriesId);
						if (series != null) {
							series.setVideoUri(videoAdapter.getItemAt(position).getName());
							series.setPosition(0L);
							seriesDao.update(seriesDao.find(userId, seriesId)
									.getId(), series);
						}
					}
					// Returns to the previous screen, where the folder screen navigates home
					// instead.
					getActivity().onBackPressed();
				}
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		onlineButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getNavigator().showScreen(getActivity(), 5);
			}
		});
	}

	/**
	 * Positions outside 0 to getCount() - 1 are ignored, so callers may pass -1 or an index taken
	 * before a removal.
	 */
	private void selectItem(final int position) {
		if (position < videoAdapter.getCount() && position >= 0) {
			videoList.setItemChecked(position, true);
		}
	}

	/**
	 * Logs under the "AppLog" tag, prefixed with this class's simple name; only restoreSelection
	 * calls it, for user one.
	 */
	private void logMessage(final String message) {
		Log.i("AppLog", getClass().getSimpleName() + " " + message);
	}

	/**
	 * Sets each button's enabled state and matching look. The start button is themed by
	 * AppState.buttonTheme, with 1 for red and anything else for blue. Every other button gets the
	 * shared left-menu drawables, with black text when enabled and grey when not.
	 */
	private void setMenuButtonsEnabled(final boolean enabled, final Button... buttons) {
		for (Button button : buttons) {
			button.setEnabled(enabled);
			if (button.getId() == R.id.left_menu_start_button) {
				// system is for red color
				if ((AppState.buttonTheme == 1)) {
					if (enabled) {
						button.setBackground(getResources().getDrawable(
								R.drawable.start_button_red_selector));
						button.setTextColor(getResources().getColor(R.color.font_black));
					} else {
						button.setBackground(getResources().getDrawable(
								R.drawable.start_button_red_selector_passive));
						button.setTextColor(getResources().getColor(R.color.font_passive_grey));
					}
				}
				// system is for blue color
				else {
					if (enabled) {
						button.setBackground(getResources().getDrawable(
								R.drawable.start_button_blue_selector));
						button.setTextColor(getResources().getColor(R.color.font_black));
					} else {
						button.setBackground(getResources().getDrawable(
								R.drawable.start_button_blue_selector_passive));
						button.setTextColor(getResources().getColor(R.color.font_passive_grey));
					}
				}
			}
			// other buttons
			else {
				if (enabled) {
					button.setBackground(getResources().getDrawable(
							R.drawable.main_left_menu_button_selector));
					button.setTextColor(getResources().getColor(R.color.font_black));
				} else {
					button.setBackground(getResources().getDrawable(
							R.drawable.main_left_menu_button_passive));
					button.setTextColor(getResources().getColor(R.color.font_passive_grey));
				}
			}
		}
	}

	private Navigator getNavigator() {
		return Navigator.getInstance();
	}

	/**
	 * Checks the row whose name matches the user's stored video. If it is not listed, the stored
	 * video is reset to the bundled nature video and the first row is checked. Users other than 1
	 * and 2 get no selection.
	 */
	private void restoreSelection() {
		if (preferences.getInt("cur_user") == 1) {
			String prefPath = preferences.getString("cur_video_one");
			logMessage("prefPath file " + prefPath);
			if (videoAdapter.contains(prefPath)) {
				videoList.setItemChecked(videoAdapter.indexOf(prefPath), true);
			} else {
				preferences.setString("cur_video_one", "android.resource://com.calbetra.snor/raw/nature");
				videoList.setItemChecked(0, true);
			}
		}
		if (preferences.getInt("cur_user") == 2) {
			String prefPath = preferences.getString("cur_video_two");
			if (videoAdapter.contains(prefPath)) {
				videoList.setItemChecked(videoAdapter.indexOf(prefPath), true);
			} else {
				preferences.setString("cur_video_two", "android.resource://com.calbetra.snor/raw/nature");
				videoList.setItemChecked(0, true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to the gallery request is handled.
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
			ArrayList<String> list = data.getStringArrayListExtra("videoList");
			// An empty list changes nothing and leaves AppState.videoAdded as it was.
			if (!list.isEmpty()) {
				int user = preferences.getInt("cur_user");
				for (String path : list) {
					// Paths already listed are skipped. Each new path is written to FilmRepository
					// for the current user, but not to the adapter; the rows appear when onResume
					// reloads.
					if (!videoAdapter.contains(path)) {
						// Makes the next onResume check the last row instead of restoring the
						// stored choice.
						AppState.videoAdded = true;
						Reading reading = new Reading();
						reading.setUser(user);
						reading.setName(path);
						videoDao.insert(reading);
					}
				}
				// Checks the last row of the list as it stands before the reload.
				selectItem(videoAdapter.getCount() - 1);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the folder screen, the list is not filled here; onResume fills it.
		videoAdapter = new VideoAdapter(getActivity().getLayoutInflater());
		videoDao = new FilmRepository(getActivity().getApplicationContext());
		seriesDao = new FilmCleaner(getActivity().getApplicationContext());
		preferences = new SnorPreferences(getActivity().getApplicationContext());
		AppState.movieMode = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_video, container, false);
		onlineButton = (Button) view.findViewById(R.id.video_online_button);
		addButton = (Button) view.findViewById(R.id.select_video_add_button);
		deleteButton = (Button) view.findViewById(R.id.select_video_delete_button);
		selectButton = (Button) view.findViewById(R.id.select_video_select_button);
		closeButton = (Button) view.findViewById(R.id.select_video_close_button);
		videoList = (ListView) view.findViewById(R.id.select_video_list_view);
		setupListeners();
		videoList.setAdapter(videoAdapter);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		// The host must be a MainActivity, since mainActivity is set only by the check above.
		mainActivity.setShowRedLine(false);
		mainActivity.showButtons();
		mainActivity.highlightMovieButton();
		Button resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
		setMenuButtonsEnabled(false, resultsButton);
		// Read once per view; the select button relies on userId and seriesId set here.
		userId = preferences.getInt("cur_user");
		if (userId == 1) {
			seriesId = preferences.getInt("cur_series_one");
		} else {
			seriesId = preferences.getInt("cur_series_two");
		}
		// Selection is left to onResume, which runs after the view exists and refills the list
		// first.
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared and refilled on every resume, so rows saved in onActivityResult or deleted
		// earlier show up.
		videoAdapter.clear();
		List<Reading> list = new ArrayList<Reading>();
		int value = preferences.getInt("cur_user");
		for (Reading entry : videoDao.getVideos(value)) {
			list.add(entry);
		}
		videoAdapter.setItems(list);
		// After new videos are saved, the last row is checked and the flag is cleared, so the
		// following resume restores the stored choice instead. E.g. 3 videos plus 1 added gives
		// count 4, and row 3 is checked.
		if (AppState.videoAdded) {
			int position = videoAdapter.getCount() - 1;
			selectItem(position);
			AppState.videoAdded = false;
		} else {
			restoreSelection();
		}
	}
}
