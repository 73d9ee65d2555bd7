/*
 * Lets the current user pick, add and delete image folders. Picking saves the folder as that
 * user's image path and puts the user's current series in mode 0. onCreate loads the user's
 * folders from FolderDao into a FolderAdapter. onCreateView binds the buttons and list, disables
 * the results menu button, reads the user and series ids, and checks the stored folder's row.
 * Adding goes through CustomGalleryActivity and returns in onActivityResult, which saves and lists
 * the new folder. The "cur_user" preference decides whether the "_one" or "_two" preference keys
 * are used.
 */
package com.calbetra.snor.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.core.adapter.FolderAdapter;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.FolderDao;
import com.calbetra.snor.model.Entry;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.navigation.Navigator;
import com.calbetra.snor.view.activity.CustomGalleryActivity;
import com.calbetra.snor.view.activity.MainActivity;

public class SelectFolderFragment extends Fragment {
	private SnorPreferences preferences;
	private FolderAdapter folderAdapter;
	private FolderDao folderDao;
	private FilmCleaner seriesDao;
	private int userId;
	/**
	 * Series id read in onCreateView from cur_series_one or cur_series_two; the select button uses
	 * it with userId to look up the series to update.
	 */
	private int selectedSeriesId;
	/**
	 * Holds the series last found by the select button; null when no series is stored for this
	 * user and id.
	 */
	private Settings series;
	private MainActivity mainActivity;
	/**
	 * Tag for the gallery request; onActivityResult ignores results carrying any other code.
	 */
	private final int requestCode = 1;
	private Button addButton = null;
	private Button deleteButton = null;
	private Button selectButton = null;
	private Button closeButton = null;
	private ListView folderList = null;

	private void selectItem(final int position) {
		// Out-of-range positions are ignored, so callers may pass -1 after a removal: deleting the
		// last of a single row gives getCount() - 2 = -1 and nothing is checked.
		if (position < folderAdapter.getCount() && position >= 0) {
			folderList.setItemChecked(position, true);
		}
	}

	/**
	 * The start button is themed by AppState.buttonTheme (1 red, anything else blue); every other
	 * button gets the shared left-menu drawables.
	 */
	private void setMenuButtonsEnabled(final boolean enabled, final Button... buttons) {
		// Enabled state and look change together, so a disabled button also shows the passive
		// background and grey text.
		for (Button button : buttons) {
			button.setEnabled(enabled);
			if (button.getId() == R.id.left_menu_start_button) {
				// system is for red color
				if (AppState.buttonTheme == 1) {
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

	private void setupListeners() {
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				AppState.stopServiceOnStop = false;
				Intent i = new Intent(getActivity(), CustomGalleryActivity.class);
				// The video screen passes true here; this screen passes false and expects a
				// "folderName" extra back under requestCode.
				i.putExtra("custom_gallery", false);
				startActivityForResult(i, requestCode);
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int position = folderList.getCheckedItemPosition();
				if (position != ListView.INVALID_POSITION) {
					// The bundled raw folder is the fallback that restoreSelection writes, so it
					// is refused with a toast instead of deleted.
					if (folderAdapter.getPath(position).equals("android.resource://com.calbetra.snor/raw")) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.cant_delete_default),
								Toast.LENGTH_SHORT).show();
					} else {
						// Keep the same index, which after removal holds the following row, and
						// step back one when the last row goes. E.g. 5 rows with row 4 checked:
						// newPosition is 3, valid among the 4 rows left.
						int newPosition = position;
						if (position == folderAdapter.getCount() - 1) {
							newPosition = folderAdapter.getCount() - 2;
						}
						// The database row is deleted first because its path is read from the
						// adapter at this position, which remove then drops.
						folderDao.delete((folderAdapter.getPath(position)));
						folderAdapter.remove(position);
						selectItem(newPosition);
					}
				}
			}
		});
		selectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int position = folderList.getCheckedItemPosition();
				if (position != AdapterView.INVALID_POSITION) {
					// Only users 1 and 2 have a stored path; for any other id nothing is saved,
					// but the screen still navigates home.
					if (preferences.getInt("cur_user") == 1) {
						preferences.setString("cur_image_path_one",
								folderAdapter.getPath(position));
						// A missing series is skipped, and then only the preference changes.
						series = seriesDao.find(userId, selectedSeriesId);
						if (series != null) {
							series.setMode(0);
							// Saves under the id from a second lookup with the same user and
							// series ids.
							seriesDao.update(seriesDao.find(userId, selectedSeriesId)
									.getId(), series);
						}
					}
					if (preferences.getInt("cur_user") == 2) {
						preferences.setString("cur_image_path_two",
								folderAdapter.getPath(position));
						series = seriesDao.find(userId, selectedSeriesId);
						if (series != null) {
							series.setMode(0);
							seriesDao.update(seriesDao.find(userId, selectedSeriesId)
									.getId(), series);
						}
					}
					getNavigator().navigateHome(getActivity());
				}
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
	}

	private Navigator getNavigator() {
		return Navigator.getInstance();
	}

	/**
	 * Checks the row matching the user's stored image path. If that path is not listed, the stored
	 * path is reset to the bundled raw folder and the first row is checked. Users other than 1 and
	 * 2 get no selection.
	 */
	public void restoreSelection() {
		// preference for user one
		if (preferences.getInt("cur_user") == 1) {
			String prefPath = preferences.getString("cur_image_path_one");
			if (folderAdapter.contains(prefPath)) {
				folderList.setItemChecked(folderAdapter.indexOf(prefPath), true);
			} else {
				preferences.setString("cur_image_path_one", "android.resource://com.calbetra.snor/raw");
				folderList.setItemChecked(0, true);
			}
		}
		// preference for user two
		else if (preferences.getInt("cur_user") == 2) {
			String prefPath = preferences.getString("cur_image_path_two");
			if (folderAdapter.contains(prefPath)) {
				folderList.setItemChecked(folderAdapter.indexOf(prefPath), true);
			} else {
				preferences.setString("cur_image_path_two", "android.resource://com.calbetra.snor/raw");
				folderList.setItemChecked(0, true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and replies to other requests are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == this.requestCode) {
				String folderName = data.getStringExtra("folderName");
				// A folder already listed is dropped, so picking it again changes neither the
				// database nor the selection.
				if (!folderAdapter.contains(folderName)) {
					int user = preferences.getInt("cur_user");
					// The entry records the current user, the same id that onCreate passes to
					// getFolders.
					Entry entry = new Entry();
					entry.setUser(user);
					entry.setName(folderName);
					folderDao.insert(entry);
					folderAdapter.add(folderName);
					// add appends, so the new folder is the last row and is checked.
					selectItem(folderAdapter.getCount() - 1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built before any view exists and is filled once with the current user's
		// folders; onCreateView only attaches it.
		folderAdapter = new FolderAdapter(getActivity().getLayoutInflater());
		folderDao = new FolderDao(getActivity().getApplicationContext());
		preferences = new SnorPreferences(getActivity().getApplicationContext());
		seriesDao = new FilmCleaner(getActivity().getApplicationContext());
		int value = preferences.getInt("cur_user");
		for (Entry entry : folderDao.getFolders(value)) {
			folderAdapter.add(entry.getName());
		}
		AppState.movieMode = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_folder_with_image, container, false);
		addButton = (Button) view.findViewById(R.id.select_video_add_button);
		deleteButton = (Button) view.findViewById(R.id.select_video_delete_button);
		selectButton = (Button) view.findViewById(R.id.select_video_select_button);
		closeButton = (Button) view.findViewById(R.id.select_video_close_button);
		folderList = (ListView) view.findViewById(R.id.select_video_list_view);
		setupListeners();
		folderList.setAdapter(folderAdapter);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		// The host must be a MainActivity, since mainActivity is set only by the check above.
		// These calls hide the red line, show the menu buttons and highlight the movie button.
		mainActivity.setShowRedLine(false);
		mainActivity.showButtons();
		mainActivity.highlightMovieButton();
		// Disables the activity's left-menu results button and gives it the passive look.
		setMenuButtonsEnabled(false, (Button) getActivity().findViewById(R.id.left_menu_results_button));
		// Read once per view; the select button relies on userId and selectedSeriesId set here.
		userId = preferences.getInt("cur_user");
		// pref for user one
		if (userId == 1) {
			selectedSeriesId = preferences.getInt("cur_series_one");
		}
		// pref for user two
		else {
			selectedSeriesId = preferences.getInt("cur_series_two");
		}
		// Runs after setAdapter so the checked index refers to rows of the filled adapter.
		restoreSelection();
		return view;
	}
}
