/*
 * Lets the user pick film or slide media, remembers that choice per user in SnorPreferences, and
 * opens the matching picker screen. onCreate creates the preferences before onCreateView reads
 * them to restore the saved choice. selectFilm and selectSlide keep the two flags and the button
 * backgrounds in step. The click handlers save and select, and they navigate on a double click or
 * a tap on the select button, but only when storage permissions are granted.
 */
package com.calbetra.snor.view.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calbetra.snor.R;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.DoubleClickListener;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

public class MovieSlideFragment extends Fragment {

    private MainActivity activity;
    private SnorPreferences prefs;

    /**
     * selectFilm and selectSlide each set exactly one of these flags; both stay false until a
     * saved choice is restored or a media button is tapped.
     */
    private boolean isFilmSelected = false;
    private boolean isSlideSelected = false;
    private Button filmButton = null;
    private Button slideButton = null;
    private Button selectButton = null;
    private Button closeButton = null;

    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        filmButton.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // A single tap stores type 1 for the current user and highlights the film button
                // without leaving the screen.
                saveSelectedMedia(1);
                selectFilm();
            }

            @Override
            public void onDoubleClick(View view) {
                saveSelectedMedia(1);
                selectFilm();
                // Both read and write storage permissions must be granted. If either is missing,
                // the activity is asked to request them and this handler does not navigate, so the
                // user has to tap again.
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getNavigator().showScreen(getActivity(), 14);
                } else {
                    // activity is assigned after these listeners are installed, but taps come
                    // later, so it is null only when the host is not a MainActivity.
                    if(activity != null) {
                        activity.requestStoragePermissions();
                    }
                }
            }
        });

        slideButton.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Slide is stored as 2, matching the case 2 branch that restores it.
                saveSelectedMedia(2);
                selectSlide();
            }

            @Override
            public void onDoubleClick(View view) {
                saveSelectedMedia(2);
                selectSlide();
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Screen 13 is the slide target, the same one the select button opens when
                    // slide is selected.
                    getNavigator().showScreen(getActivity(), 13);
                } else {
                    if(activity != null) {
                        activity.requestStoragePermissions();
                    }
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // With neither flag set, for example when nothing was saved for the user, the
                    // tap does nothing even with permissions granted.
                    if (isFilmSelected) {
                        getNavigator().showScreen(getActivity(), 14);
                    } else if (isSlideSelected) {
                        getNavigator().showScreen(getActivity(), 13);
                    }
                } else {
                    if(activity != null) {
                        activity.requestStoragePermissions();
                    }
                }
            }
        });
    }

    private Navigator getNavigator() {
        return Navigator.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads prefs right away, so it has to be created here, before the view
        // exists.
        prefs = new SnorPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_slide, container, false);

        filmButton = (Button) view.findViewById(R.id.movie_slide_film_button);
        // Both media buttons start outlined; restoring a saved choice below swaps one of them to
        // the filled background.
        filmButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.layout_stroke, null));

        slideButton = (Button) view.findViewById(R.id.movie_slide_slide_button);
        slideButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.layout_stroke, null));

        selectButton = (Button) view.findViewById(R.id.movie_slide_slide_select_button);
        closeButton = (Button) view.findViewById(R.id.movie_slide_slide_close_button);
        Button results_button = (Button) getActivity().findViewById(R.id.left_menu_results_button);

        // Restore the media type last chosen by the current user
        switch (prefs.getInt("cur_user") == 1 ?
                prefs.getInt("select_media_one") :
                prefs.getInt("select_media_two")) {
            // Any stored value other than 1 or 2 leaves both buttons outlined and both flags
            // false.
            case 1: selectFilm(); break;
            case 2: selectSlide(); break;
        }

        setupClickListeners();
        if (getActivity() instanceof  MainActivity) {
            activity = (MainActivity) getActivity();
            activity.setShowRedLine(false);
            activity.showButtons();
            activity.highlightMovieButton();
        }
        // Only the activity's results button is greyed out here; the lookup above must find it,
        // since setMenuButtonsEnabled dereferences each button.
        setMenuButtonsEnabled(false, results_button);
        return view;
    }

    private void selectFilm() {
        filmButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.button_background, null));
        slideButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.layout_stroke, null));
        isFilmSelected = true;
        isSlideSelected = false;
    }

    private void selectSlide() {
        filmButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.layout_stroke, null));
        slideButton.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.button_background, null));
        isSlideSelected = true;
        isFilmSelected = false;
    }

    private void saveSelectedMedia(int number) {
        // User 1 saves under select_media_one and every other cur_user value under
        // select_media_two; for example, cur_user 2 choosing slide writes 2 to select_media_two.
        if (prefs.getInt("cur_user") == 1) {
            prefs.setInt("select_media_one", number);
        } else {
            prefs.setInt("select_media_two", number);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared movie-mode flag only when the fragment itself is destroyed, not when
        // just its view is torn down.
        AppState.movieMode = false;
    }

    /**
     * Disabled buttons get passive drawables and grey text, and enabled ones normal drawables and
     * black text. The start button's drawables follow AppState.buttonTheme: 1 for red, any other
     * value for blue.
     */
    private void setMenuButtonsEnabled(boolean enabled, Button... buttonArray) {
        for (Button button : buttonArray) {
            button.setEnabled(enabled);

            if(button.getId() == R.id.left_menu_start_button) {
                if(AppState.buttonTheme == 1) {
                    if (enabled) {
                        button.setBackground(this.getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(this.getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(this.getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(this.getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if(enabled) {
                        button.setBackground(this.getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(this.getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(this.getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(this.getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (enabled) {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }
}
