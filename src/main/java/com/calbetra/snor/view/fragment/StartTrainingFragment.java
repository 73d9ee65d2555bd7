package com.calbetra.snor.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.navigation.Navigator;
import com.calbetra.snor.view.activity.MainActivity;

/**
 * Entry screen for a training run; the start button checks series, device and network in that
 * order.
 */
public class StartTrainingFragment extends Fragment {
	private FilmCleaner seriesDao;
	private SnorPreferences preferences;
	private MainActivity mainActivity;
	private Button startButton = null;
	private int userId;
	private int seriesId;

	private void setupListeners() {
		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// получаем текущего юзера
				userId = preferences.getInt("cur_user");
				// для первого юзера берем серию из первой
				if (userId == 1) {
					seriesId = preferences.getInt("cur_series_one");
				}
				// для второго же из второй
				else {
					seriesId = preferences.getInt("cur_series_two");
				}
				// если серии нет в базе или масштаб равен -1, переходим к окну с ошибкой
				if (seriesDao.find(userId, seriesId) == null || (seriesDao.find(userId, seriesId)
						.getTestPressure() == -1)) {
					getNavigator().showScreen(getActivity(), 17);
				}
				else {
					// Bars cycles still to run show screen 2; once they are done, movie cycles still
					// to run show screen 9. With both done the series is done, and its results
					// show, as after its last movie cycle.
					if (!getConnectionManager().barsDone(getActivity())) {
						getNavigator().showScreen(getActivity(), 2);
					} else {
						if (!getConnectionManager().moviesDone(getActivity())) {
							getNavigator().showScreen(getActivity(), 9);
						} else {
							getNavigator().showScreen(getActivity(), 12);
						}
					}
				}
			}
		});
	}

	private Navigator getNavigator() {
		return Navigator.getInstance();
	}

	private ConnectionManager getConnectionManager() {
		return ConnectionManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		seriesDao = new FilmCleaner(getActivity().getApplicationContext());
		preferences = new SnorPreferences(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_start_training, container, false);
		startButton = (Button) view.findViewById(R.id.start_training_button_start);
		setupListeners();
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		// Unlike the selection screens, this one leaves the main menu active and unlocked.
		mainActivity.setShowRedLine(true);
		mainActivity.showButtons();
		return view;
	}
}
