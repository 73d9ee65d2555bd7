/*
 * Shows the bundled help PDF full screen, picking a Russian or a default file from the device
 * language and fixing the viewer to one zoom level set by screen size. onCreateView does all the
 * work in order: it hides the system bars, wires the close button, loads the document, then has
 * the hosting MainActivity update its menu, and finally greys out the activity's left-menu
 * buttons. onDestroy clears the static AppState.manualMode flag.
 */
package com.calbetra.snor.view.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.calbetra.snor.R;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.view.activity.MainActivity;

import java.util.Locale;

public class ManualFragment extends Fragment {

    /**
     * Host activity; it is assigned only when the host is a MainActivity, and the activity calls
     * in onCreateView rely on it being set.
     */
    private MainActivity activity;

    /**
     * Puts the window into sticky immersive mode with the navigation and status bars hidden, then
     * installs a decor-view listener that reapplies the same three flags.
     */
    private void hideSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        View decorView = getActivity().getWindow().getDecorView();
        // Hide the system bars again as soon as they reappear
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only the FULLSCREEN bit is tested: a visibility of 0 (bars shown) reapplies the
                // flags, while any value with FULLSCREEN still set is ignored.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        hideSystemUi();
        View view = inflater.inflate(R.layout.fragment_manual, container, false);

        Button close = (Button) view.findViewById(R.id.manual_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving goes through the activity's back handling, so closing the manual behaves
                // like the system back key.
                getActivity().onBackPressed();
            }
        });

        // These buttons belong to the activity's left menu, not to this fragment's layout, so they
        // are looked up on the activity; each must be found, because setMenuButtonsEnabled
        // dereferences every element.
        Button results_button = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        Button start_button = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        Button movie_button = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        Button stop_button = (Button) getActivity().findViewById(R.id.left_menu_stop_button);

        // The zoom factor is 2.1 by default and 1.9 on extra-large screens; the mask keeps only
        // the size bits of screenLayout, so other layout flags don't affect the test.
        float scale = 2.1f;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            scale = 1.9f;
        }

        PDFView pdfView = (PDFView)view.findViewById(R.id.manual_web_view);
        // With min, mid and max all equal, the viewer has a single zoom level.
        pdfView.setMinZoom(scale);
        pdfView.setMidZoom(scale);
        pdfView.setMaxZoom(scale);

        // Chooses the document by language code: "ru" loads help_ru.pdf, while "en", "de" or any
        // other code loads help.pdf.
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        if (locale.startsWith("ru")) {
            pdfView.a("help_ru.pdf")
                    .d(false)
                    .b(true)
                    .a(0)
                    .c(false)
                    .a((String) null)
                    .a((com.github.barteksc.pdfviewer.c.a) null)
                    .a(true)
                    .a();
                    pdfView.a(scale);
        } else {
            pdfView.a("help.pdf")
                    .d(false)
                    .b(true)
                    .a(0)
                    .c(false)
                    .a((String) null)
                    .a((com.github.barteksc.pdfviewer.c.a) null)
                    .a(true)
                    .a();
            pdfView.a(scale);
        }

        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }

        activity.setShowRedLine(false);
        activity.showButtons();
        activity.highlightManualButton();
        // The four left-menu buttons stay disabled while the manual is shown; nothing in this file
        // enables them again.
        setMenuButtonsEnabled(false, results_button, start_button, stop_button, movie_button);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the fragment is destroyed rather than when its view goes away, so the flag
        // stays set while the fragment sits without a view.
        AppState.manualMode = false;
    }

    /**
     * The start button's colour follows AppState.buttonTheme: 1 gives red drawables and any
     * other value gives blue. Enabled buttons get black text and disabled ones passive grey. An
     * empty list does nothing.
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
