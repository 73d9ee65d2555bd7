package com.calbetra.snor.view.navigation;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.calbetra.snor.R;
import com.calbetra.snor.view.fragment.BarsInfoFragment;
import com.calbetra.snor.view.fragment.BarsSessionFragment;
import com.calbetra.snor.view.fragment.ManualFragment;
import com.calbetra.snor.view.fragment.MovieInfoFragment;
import com.calbetra.snor.view.fragment.MovieSessionFragment;
import com.calbetra.snor.view.fragment.MovieSlideFragment;
import com.calbetra.snor.view.fragment.OnlineVideoFragment;
import com.calbetra.snor.view.fragment.ResultsFragment;
import com.calbetra.snor.view.fragment.SelectFolderFragment;
import com.calbetra.snor.view.fragment.SelectVideoFragment;
import com.calbetra.snor.view.fragment.ShowMovieFragment;
import com.calbetra.snor.view.fragment.StartTrainingFragment;
import com.calbetra.snor.view.fragment.TestInfoFragment;
import com.calbetra.snor.view.fragment.TrainingSessionFragment;

import java.util.LinkedList;

/**
 * Shows the screens of MainAppActivity by id in its fragment container, and keeps the back
 * history of ids. Screen 15, the media screen, is laid over the movie session (3), which keeps
 * running under it and is uncovered again on the way back. Every other screen, and the media
 * screen over any other, replaces what is shown; going back shows the screen before anew.
 */
public class Navigator {

    private static final int START_SCREEN = 7;
    private static final int MOVIE_SESSION = 3;
    private static final int MEDIA_SCREEN = 15;
    private static final String OVERLAY = "overlay";
    private static final Navigator instance = new Navigator();

    private final LinkedList<Integer> history = new LinkedList<>();

    public static Navigator getInstance() {
        return instance;
    }

    private static Fragment create(int id) {
        switch (id) {
            case 1:
                return new TrainingSessionFragment();
            case 2:
                return new BarsSessionFragment();
            case 3:
                return new MovieSessionFragment();
            case 5:
                return new OnlineVideoFragment();
            case 7:
                return new StartTrainingFragment();
            case 8:
                return new ManualFragment();
            case 9:
                return new MovieInfoFragment();
            case 10:
                return new MovieSlideFragment();
            case 11:
            case 12:
                return new ResultsFragment();
            case 13:
                return new SelectFolderFragment();
            case 14:
                return new SelectVideoFragment();
            case 15:
                return new ShowMovieFragment();
            case 16:
                return new BarsInfoFragment();
            case 17:
                return new TestInfoFragment();
            default:
                return null;
        }
    }

    /**
     * Shows screen id and adds it to the history.
     */
    public void showScreen(Activity activity, int id) {
        if (show(activity, id)) {
            history.remove(Integer.valueOf(id));
            history.addLast(id);
        }
    }

    private boolean show(Activity activity, int id) {
        Fragment fragment = create(id);
        if (fragment == null) {
            return false;
        }
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (id == MEDIA_SCREEN && getCurrent() != null && getCurrent() == MOVIE_SESSION) {
            manager.beginTransaction().add(R.id.main_app_fragment_container, fragment, OVERLAY)
                    .commitAllowingStateLoss();
        } else {
            manager.beginTransaction().replace(R.id.main_app_fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
        return true;
    }

    /**
     * Drops screen id from the history, so that going back skips it.
     */
    public void addPage(int id) {
        history.remove(Integer.valueOf(id));
    }

    /**
     * Leaves the current screen for the one before it in the history. A media screen laid over
     * a session is removed, uncovering the session. Returns false when there is nothing to go
     * back to.
     */
    public boolean back(Activity activity) {
        if (history.size() < 2) {
            return false;
        }
        int current = history.removeLast();
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment overlay = manager.findFragmentByTag(OVERLAY);
        if (current == MEDIA_SCREEN && overlay != null) {
            manager.beginTransaction().remove(overlay).commitAllowingStateLoss();
        } else {
            show(activity, history.getLast());
        }
        return true;
    }

    /**
     * Goes back to the start screen, dropping the history above it.
     */
    public void navigateHome(Activity activity) {
        history.clear();
        showScreen(activity, START_SCREEN);
    }

    /**
     * The id of the screen shown, or null before the first one.
     */
    public Integer getCurrent() {
        return history.isEmpty() ? null : history.getLast();
    }

    public void clear() {
        history.clear();
    }
}
