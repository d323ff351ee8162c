package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtistsListTest {

    private static final String UNKNOWN = "不明なアーティスト";

    @Test
    public void artistOpensTheAlbumsAndTheSongsOfThatArtist() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        // Cleo Park has no album artist: the list derives the artist from the album's songs.
        Activity[] screens = openArtist(library, 2);

        assertEquals(asList("Aki Mori", "Ben Ode", "Cleo Park"), Screens.rows(screens[0], R.id.tv_artist));
        assertEquals("3" + screens[0].getString(R.string.artists), Screens.footer(screens[0]));
        assertEquals(asList("Red Rooftops"), Screens.rows(screens[1], R.id.tv_album));
        assertEquals(asList("Cleo Park"), Screens.rows(screens[1], R.id.tv_artist));
        assertEquals("1" + screens[0].getString(R.string.albums), Screens.footer(screens[1]));
        // An artist's songs come in title order, not in track order.
        assertEquals(asList("Evening Rain", "Tin Roof"), Screens.rows(screens[2], R.id.tune_name));
        assertEquals("2" + screens[0].getString(R.string.tunes), Screens.footer(screens[2]));
    }

    @Test
    public void albumArtistAndUnknownArtistKeepOnlyTheirOwnAlbums() throws Exception {
        Object[][] songs = Arrays.copyOf(MusicLibrary.SONGS, MusicLibrary.SONGS.length + 2);
        // No album artist and two song artists: the album belongs to no artist of the list.
        songs[songs.length - 2] = new Object[] {8L, "Deep Blue", 1, 200000, 40L, "Mix Tape", 400L, "Dana Vale", null};
        songs[songs.length - 1] = new Object[] {9L, "Bright Sky", 2, 210000, 40L, "Mix Tape", 500L, "Eli Stone", null};
        MusicLibrary library = MusicLibrary.start(songs);

        Activity[] aki = openArtist(library, 0);
        assertEquals(asList("Aki Mori", "Ben Ode", "Cleo Park", UNKNOWN), Screens.rows(aki[0], R.id.tv_artist));
        assertEquals(asList("Blue Harbor"), Screens.rows(aki[1], R.id.tv_album));
        assertEquals(asList("Coastline", "Morning Tide", "Night Ferry"), Screens.rows(aki[2], R.id.tune_name));

        // Red Rooftops, listed under Cleo Park, stays out of the unknown artist.
        Activity[] unknown = openArtist(library, 3);
        assertEquals(asList("Mix Tape"), Screens.rows(unknown[1], R.id.tv_album));
        assertEquals(asList(UNKNOWN), Screens.rows(unknown[1], R.id.tv_artist));
        assertEquals(asList("Bright Sky", "Deep Blue"), Screens.rows(unknown[2], R.id.tune_name));
    }

    /**
     * Opens the artist list (as its tab does), taps the artist at row, and opens what that
     * starts (the artist's albums), then taps that list's header (the artist's songs).
     */
    private static Activity[] openArtist(MusicLibrary library, int row) throws Exception {
        Activity artists = Screens.open(library, new Intent(RuntimeEnvironment.getApplication(), ArtistsList.class));
        Activity albums = Screens.open(library, Screens.started(() -> Screens.pick(artists, row)));
        Activity songs = Screens.open(library,
                Screens.started(() -> albums.findViewById(R.id.album_header).performClick()));
        return new Activity[] {artists, albums, songs};
    }
}
