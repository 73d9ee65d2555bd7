/*
 * Robolectric tests of choosing media and playing it. setUp reuses MainAppTest's reset and service
 * binding, grants storage permissions, and builds MainAppActivity directly rather than through the
 * splash. Files are created under Robolectric's external storage directory. The gallery helper
 * runs CustomGalleryActivity from the request the screen started and feeds its result back. The
 * showMedia helper saves series 1 of user 1 and opens screen 15 with a connected sensor and a
 * level. Tests cover folder and video lists, gallery picks, slides flipping in turn, local film
 * playback across surface recreation, and online video links.
 */
package com.calbetra.snor.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.FolderDao;
import com.calbetra.snor.model.Entry;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.Items.FileItem;
import com.calbetra.snor.view.activity.CustomGalleryActivity;
import com.calbetra.snor.view.activity.MainAppActivity;
import com.calbetra.snor.view.activity.MainAppTest;
import com.calbetra.snor.view.navigation.Navigator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class MediaTest {

    private final SnorPreferences preferences = new SnorPreferences(RuntimeEnvironment.getApplication());
    /**
     * The root for all test media. galleryReturnsTheFolderItShows deletes everything under it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private ActivityController<MainAppActivity> controller;
    private MainAppActivity main;

    @Before
    public void setUp() {
        // Runs the shared reset on a throwaway instance; the service it creates stays reachable
        // through the application's bind registration.
        new MainAppTest().setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built without startTraining, so MainAppTest.mainController is not set by these tests.
        controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void doubleClick(android.view.View button) {
        // Clicked twice before a single idle.
        button.performClick();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File media(File folder, String... names) throws IOException {
        // mkdirs creates missing parents. createNewFile leaves existing files as they are, so
        // repeated calls are harmless.
        folder.mkdirs();
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
        return folder;
    }

    private ListView list() {
        return main.findViewById(R.id.select_video_list_view);
    }

    /** Runs the gallery that the screen started, lets pick picks, and hands its answer back. */
    private void gallery(int... picks) {
        // Must be called right after the click that started the gallery, since it takes the next
        // queued intent.
        Intent request = shadowOf(main).getNextStartedActivity();
        // The main screen is paused while the gallery covers it and resumed once the result is
        // delivered.
        controller.pause();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, request).setup().get();
        ListView files = gallery.findViewById(R.id.custom_gallery_gridView);
        for (int pick : picks) {
            // Picks are list positions, clicked in the order given.
            shadowOf(files).performItemClick(pick);
        }
        gallery.findViewById(R.id.custom_gallery_ok_button).performClick();
        shadowOf(main).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foldersListAddAndSelect() throws IOException {
        File holiday = media(new File(storage, "Pictures/holiday"), "a.jpg", "b.png");
        main.findViewById(R.id.left_menu_movie_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        doubleClick(main.findViewById(R.id.movie_slide_slide_button));
        // Pressing the slide button selects media type 2 and shows a list with one default entry.
        assertEquals(2, preferences.getInt("select_media_one"));
        assertEquals(1, list().getCount());

        main.findViewById(R.id.select_video_delete_button).performClick();
        // The default entry cannot be deleted; the list keeps its one row.
        assertEquals(main.getString(R.string.cant_delete_default), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getCount());

        main.findViewById(R.id.select_video_add_button).performClick();
        gallery(0);
        assertEquals(2, list().getCount());
        // The added folder follows the default entry, at position 1.
        assertEquals(holiday.getAbsolutePath(), list().getAdapter().getItem(1));

        main.findViewById(R.id.select_video_select_button).performClick();
        assertEquals(holiday.getAbsolutePath(), preferences.getString("cur_image_path_one"));
    }

    @Test
    public void videosListLocalFilesAndLinks() throws IOException {
        media(new File(storage, "Movies"), "a.mp4", "b.mp4", "notes.txt");
        main.findViewById(R.id.left_menu_movie_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        doubleClick(main.findViewById(R.id.movie_slide_film_button));
        // notes.txt aside, the list first holds only its one default row.
        assertEquals(1, list().getCount());

        main.findViewById(R.id.select_video_add_button).performClick();
        gallery(0, 1);
        // The two picked videos join the default row, making 3.
        assertEquals(3, list().getCount());

        main.findViewById(R.id.video_online_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.online_video_link)).setText("https://www.youtube.com/watch?v=abc123");
        main.findViewById(R.id.online_video_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A saved link is listed as a fourth row.
        assertEquals(4, list().getCount());
    }

    private static int row(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            // Fails with the missing name if no row shows it.
            if (((FileItem) files.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private CustomGalleryActivity openGallery(boolean videos) {
        // The boolean extra chooses videos (true) or pictures (false).
        Intent request = new Intent(main, CustomGalleryActivity.class).putExtra("custom_gallery", videos);
        return Robolectric.buildActivity(CustomGalleryActivity.class, request).setup().get();
    }

    @Test
    public void galleryReturnsOnlyTheFilesPickedInTheFolderShown() throws IOException {
        File movies = media(new File(storage, "Movies"), "a.mp4");
        media(new File(movies, "trip"), "c.mp4");
        CustomGalleryActivity gallery = openGallery(true);
        ListView files = gallery.findViewById(R.id.custom_gallery_gridView);
        // a.mp4 is picked in Movies, then clicking trip opens that subfolder.
        shadowOf(files).performItemClick(row(files, "a.mp4"));
        shadowOf(files).performItemClick(row(files, "trip"));
        gallery.findViewById(R.id.custom_gallery_ok_button).performClick();
        // The pick made in Movies does not count in trip, so OK shows the empty-folder message and
        // the gallery stays open.
        assertEquals(gallery.getString(R.string.empty_folder_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());

        shadowOf(files).performItemClick(row(files, "c.mp4"));
        gallery.findViewById(R.id.custom_gallery_ok_button).performClick();
        // Only the file picked in the folder shown is returned.
        assertEquals(Arrays.asList(new File(movies, "trip/c.mp4").getAbsolutePath()),
                shadowOf(gallery).getResultIntent().getStringArrayListExtra("videoList"));
    }

    @Test
    public void galleryReturnsTheFolderItShows() throws IOException {
        // Without a Pictures folder the gallery shows the storage root.
        media(storage, "x.jpg");
        CustomGalleryActivity gallery = openGallery(false);
        gallery.findViewById(R.id.custom_gallery_ok_button).performClick();
        // OK with nothing picked returns the folder shown, here the storage root.
        assertEquals(storage.getAbsolutePath(), shadowOf(gallery).getResultIntent().getStringExtra("folderName"));

        // Without readable storage at all the gallery shows its empty message.
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            // Reverse order visits children before parents, so each directory is empty when
            // deleted; storage itself goes last.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        // The gallery then shows its empty message.
        assertEquals(View.VISIBLE, openGallery(false).findViewById(R.id.emptyTextView).getVisibility());
    }

    /** Shows the media screen of the current series, with the sensor sending a level. */
    private void showMedia(int type, String key, String value) {
        Settings series = new Settings();
        series.setUser(1);
        series.setSeries(1);
        // Saves the series row that the media screen looks up; mediaWithoutASeriesRowCloses skips
        // this step.
        new FilmCleaner(main).saveSession(series);
        preferences.setInt("select_media_one", type);
        preferences.setString(key, value);
        ConnectionManager.getInstance().setConnected(true);
        // The screen's level comes from the connection manager, set here without any Bluetooth.
        ConnectionManager.getInstance().setLevel(100);
        Navigator.getInstance().showScreen(main, 15);
        shadowOf(Looper.getMainLooper()).idle();
        // The host shows the window, as a device's window manager does.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Test
    public void slidesShowTheChosenFolderInTurn() throws IOException {
        File holiday = media(new File(storage, "Pictures/holiday"), "a.jpg", "b.png");
        showMedia(2, "cur_image_path_one", holiday.getAbsolutePath());
        ViewFlipper flipper = main.findViewById(R.id.contentViewFlipper);
        assertEquals(2, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        // 3.1 s of virtual time is enough for the first flip, to child 1.
        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertEquals(1, flipper.getDisplayedChild());

        // The last picture leads on past a folder that is gone, here back to the bundled ones.
        Entry gone = new Entry();
        gone.setUser(1);
        // A folder entry whose path was never created.
        gone.setName(new File(storage, "Pictures/gone").getAbsolutePath());
        new FolderDao(main).insert(gone);
        // The host draws the flip to the last picture to its end, as a device's screen does.
        Animation flip = flipper.getInAnimation();
        // Running the in-animation from time 0 to 10000 ends it, so whatever the app does when a
        // flip ends runs.
        flip.getTransformation(0, new Transformation());
        flip.getTransformation(10000, new Transformation());
        // The two pictures are replaced by ten views.
        assertEquals(10, flipper.getChildCount());
    }

    @Test
    public void filmPlaysTheChosenLocalVideo() throws IOException {
        File video = new File(media(new File(storage, "Movies"), "a.mp4"), "a.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(video.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Holds the most recently created player; after the surface is recreated it points to the
        // new one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        showMedia(1, "cur_video_one", video.getAbsolutePath());
        SurfaceView surface = main.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder fires no callbacks itself, so the test calls them.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(main, Uri.parse(video.getAbsolutePath())), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // The app goes away and comes back: a new surface gets a new player where the video stood.
        ShadowMediaPlayer first = player[0];
        // Five seconds of virtual time play the video to about 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The old player is released when its surface goes.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // The new player resumes within 200 ms of where the old one stopped.
        assertEquals(5000, player[0].getCurrentPositionRaw(), 200);
    }

    @Test
    public void mediaWithoutASeriesRowCloses() throws IOException {
        File holiday = media(new File(storage, "Pictures/holiday"), "a.jpg");
        preferences.setInt("select_media_one", 2);
        preferences.setString("cur_image_path_one", holiday.getAbsolutePath());
        // No series row is saved here, unlike in showMedia.
        Navigator.getInstance().showScreen(main, 15);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back leaves the media screen when it has no series row.
        assertFalse(MainAppTest.screen(main) instanceof ShowMovieFragment);
    }

    @Test
    public void linkIsHandedToThePlayerAsItsVideoId() throws Exception {
        showMedia(1, "cur_video_one", "https://www.youtube.com/watch?v=abc123");
        // Polls for up to 100 rounds of 10 ms, about one second, idling the main looper each time,
        // until the player view gets a content description.
        for (int i = 0; i < 100 && main.findViewById(R.id.youtube_player_view).getContentDescription() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The player is handed only the id from the link's v parameter.
        assertEquals("abc123", main.findViewById(R.id.youtube_player_view).getContentDescription());
    }
}
