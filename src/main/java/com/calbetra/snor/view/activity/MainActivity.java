package com.calbetra.snor.view.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * What the screens hosted by MainAppActivity ask of it: the left menu, the level bar, the
 * system UI, permissions, sharing, the device link and leaving the app.
 */
public interface MainActivity {

    void hideSystemUi();

    void setStartButtonBackground(Drawable drawable);

    void shareImage(Uri uri);

    void shareResultFile(String fileName);

    void disconnectBluetooth();

    void setShowRedLine(boolean show);

    void requestStoragePermissions();

    void exitApp();

    void showButtons();

    void highlightMovieButton();

    void highlightResultsButton();

    void highlightManualButton();
}
