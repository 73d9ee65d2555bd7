/*
 * Gathers the current user's results for their current series, draws them as three charts, and
 * offers export as a report file or as a picture. The user and series come from SnorPreferences.
 * Measurements of type 1 feed the bars lists and type 2 the movie lists, and one test pressure is
 * looked up per series, from 1 up to the current one. The five lists are fields filled in
 * onCreateView and read again by the export handler, so the charts and the report use the same
 * numbers.
 */
package com.calbetra.snor.view.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.ChartBuilder;
import com.calbetra.snor.utils.ReportExporter;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens 11 and 12: the results of the current user's current series, as charts of the bars and
 * movie cycles (averages and percents) and of the test pressures of each series, with export of
 * the report and of a picture.
 */
public class ResultsFragment extends Fragment {

    private final ArrayList<Integer> barsAverages = new ArrayList<>();
    private final ArrayList<Integer> barsPercents = new ArrayList<>();
    private final ArrayList<Integer> movieAverages = new ArrayList<>();
    private final ArrayList<Integer> moviePercents = new ArrayList<>();
    private final ArrayList<Integer> testPressures = new ArrayList<>();

    /**
     * Appends one average and one percent per measurement in the order given, so position i of
     * both lists describes the same measurement; an empty result list leaves both unchanged.
     */
    private static void split(List<Measurement> results, List<Integer> averages, List<Integer> percents) {
        for (Measurement result : results) {
            averages.add(result.getAverage());
            percents.add(result.getPercent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_results, container, false);
        SnorPreferences preferences = new SnorPreferences(getActivity());
        final int user = preferences.getInt("cur_user");
        // User 1 reads cur_series_one, and any other user number reads cur_series_two.
        final int series = preferences.getInt(user == 1 ? "cur_series_one" : "cur_series_two");
        SeriesDatabase results = new SeriesDatabase(getActivity());
        split(results.getMeasurements(user, series, 1), barsAverages, barsPercents);
        split(results.getMeasurements(user, series, 2), movieAverages, moviePercents);
        FilmCleaner seriesDao = new FilmCleaner(getActivity());
        // Adds one entry per series from 1 to the current one, with -1 where no Settings row
        // exists: for series 3 with no test saved in series 2 the list is [p1, -1, p3]. The
        // pressure is cut to an int, so 250.7 becomes 250, and with series 0 the list stays empty.
        for (int s = 1; s <= series; s++) {
            Settings tested = seriesDao.find(user, s);
            testPressures.add(tested == null ? -1 : (int) tested.getTestPressure());
        }

        // Expected cycle counts per series come from the connection singleton and go to each chart
        // alongside the measured lists.
        ConnectionManager programme = ConnectionManager.getInstance();
        ((ViewGroup) view.findViewById(R.id.results_bars_chart)).addView(ChartBuilder.buildPressureChart(getActivity(),
                barsAverages, getResources().getColor(R.color.chart_bars), barsPercents,
                programme.getBarsCycleCount(series), true));
        ((ViewGroup) view.findViewById(R.id.results_movie_chart)).addView(ChartBuilder.buildPressureChart(getActivity(),
                movieAverages, getResources().getColor(R.color.chart_movie), moviePercents,
                programme.getMovieCycleCount(series), true));
        ((ViewGroup) view.findViewById(R.id.results_test_chart)).addView(ChartBuilder.buildTestChart(getActivity(),
                testPressures, getResources().getColor(R.color.chart_test), series));

        final MainActivity host = (MainActivity) getActivity();
        view.findViewById(R.id.results_export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String report = ReportExporter.writeResultsHtml(getActivity(), series, user, moviePercents,
                        movieAverages, barsPercents, barsAverages, testPressures);
                // A null report shares nothing and, unlike the picture path, shows no message.
                if (report != null) {
                    host.shareResultFile(report);
                }
            }
        });
        view.findViewById(R.id.results_picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole fragment view is captured, with the button row passed to captureView
                // as an extra view.
                Bitmap picture = ReportExporter.captureView(view, new View[]{view.findViewById(R.id.results_buttons)});
                Uri image = ReportExporter.saveBitmapToGallery(getActivity(), picture);
                if (image != null) {
                    host.shareImage(image);
                } else {
                    Toast.makeText(getActivity(), R.string.image_not_saved_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Unlike the bars info screen, this screen turns the red line off, and the host's results
        // button is highlighted.
        host.setShowRedLine(false);
        host.showButtons();
        host.highlightResultsButton();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen clears the shared results-mode flag in AppState.
        AppState.resultsMode = false;
    }
}
