/*
 * Checks the song screens. List screens paused without a bound service leave no refresh task
 * queued. All songs sort by title, and an album sorts by track number under a header with totals.
 * An album without an album artist shows its songs' artist. A library longer than one 100-row page
 * is listed in full, and an empty library ends in the no-music dialog. Screens come up through the
 * Screens helpers on a started MusicLibrary.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.SongsList;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AllSongsListTest {

    @Test
    @SuppressWarnings("unchecked")
    public void listsPausedWithoutTheirServiceStopPolling() throws Exception {
        // the expiry check has kept them from binding the service, so unbinding throws as on a device
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Each pair names a list activity and the private field that holds its repeating task,
        // both read by reflection.
        Object[][] lists = {{AllSongsList.class, "updateListRunnable"}, {ArtistsList.class, "refreshTask"},
                {SongsList.class, "refreshTask"}};
        for (Object[] list : lists) {
            // Pausing has to succeed even though unbinding throws, and it has to remove the task
            // from the handler.
            Activity screen = Robolectric.buildActivity((Class<Activity>) list[0]).setup().pause().get();
            Handler handler = MusicLibrary.field(screen.getClass(), screen, "handler");
            // The screen's name labels the failure, so it shows which list still has its task
            // queued.
            assertFalse(screen.getLocalClassName(), handler.hasCallbacks(MusicLibrary.field(screen.getClass(), screen, (String) list[1])));
        }
    }

    @Test
    public void allSongsByTitleAndAnAlbumByTrackWithItsHeader() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        Activity all = Screens.open(library, new Intent(RuntimeEnvironment.getApplication(), AllSongsList.class));
        // All seven songs in title order, regardless of album.
        assertEquals(asList("Apple Road", "Coastline", "Evening Rain", "Morning Tide", "Night Ferry", "Tin Roof",
                "Wild Fields"), Screens.rows(all, R.id.tune_name));
        assertEquals("7" + all.getString(R.string.tunes), Screens.footer(all));

        // Album index 0 is Blue Harbor, whose songs are listed by track number.
        Activity album = Screens.openAlbum(library, 0);
        assertEquals(asList("Night Ferry", "Coastline", "Morning Tide"), Screens.rows(album, R.id.tune_album_title));
        // Track numbers are shown as text.
        assertEquals(asList("1", "2", "3"), Screens.rows(album, R.id.tune_album_tracknumber));
        assertEquals("Blue Harbor", Screens.text(album, R.id.tv_header_album));
        assertEquals("Aki Mori", Screens.text(album, R.id.tv_header_artist));
        assertEquals("3" + all.getString(R.string.tunes), Screens.text(album, R.id.tv_header_totalnumber));
        // The album's total time in minutes and seconds: 628 s in all gives 10:28.
        assertEquals("10:28", Screens.text(album, R.id.tv_header_totaltime));
    }

    @Test
    public void albumWithoutAlbumArtistShowsTheArtistOfItsSongs() throws Exception {
        // Album index 2 has no album artist, so the header falls back to the artist of its songs.
        Activity album = Screens.openAlbum(MusicLibrary.start(), 2);

        assertEquals("Red Rooftops", Screens.text(album, R.id.tv_header_album));
        assertEquals("Cleo Park", Screens.text(album, R.id.tv_header_artist));
    }

    @Test
    public void libraryOfMoreThanOnePageListsEverySong() throws Exception {
        // The service reads the library 100 rows at a time.
        Object[][] songs = new Object[101][];
        // 101 rows is one past a page, so listing them all needs a second read.
        for (int i = 0; i < songs.length; i++) {
            // Each song gets a distinct id (100 + i) and track number (i + 1), all in one album by
            // one artist.
            songs[i] = new Object[] {100L + i, "Song " + i, i + 1, 60000, 50L, "Long Play", 600L, "Fay Lin", "Fay Lin"};
        }
        Activity all = Screens.open(MusicLibrary.start(songs),
                new Intent(RuntimeEnvironment.getApplication(), AllSongsList.class));
        // A count of 101 shows that the second page was read too.
        assertEquals("101" + all.getString(R.string.tunes), Screens.footer(all));
    }

    @Test
    public void emptyLibraryEndsInTheNoMusicDialog() throws Exception {
        // An empty library: no rows at all.
        MusicLibrary library = MusicLibrary.start(new Object[0][]);
        Activity all = Screens.open(library, new Intent(RuntimeEnvironment.getApplication(), AllSongsList.class));
        // The ready service has no songs: the next poll gives up.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));

        // The newest dialog has to be showing with the no-music message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(all.getString(R.string.msg_no_music_data), shadowOf(dialog).getMessage().toString());
    }
}
