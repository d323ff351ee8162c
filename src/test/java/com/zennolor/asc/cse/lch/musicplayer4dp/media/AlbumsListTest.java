/*
 * Checks the album list filled from MusicLibrary. With the default songs it shows three albums in
 * order, each with its artist, and a footer with the count. A song whose album name is null is
 * listed under a fixed unknown-album label, together with its artist.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumsListTest {

    @Test
    public void libraryLoadFillsAlbumsWithTheirArtistsAndCount() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        AlbumsList screen = Robolectric.buildActivity(AlbumsList.class).setup().get();
        // Binding delivers the library's data to the screen, which fills its list from it.
        library.bind(screen);

        ListView list = screen.getListView();
        String[] shown = {"Blue Harbor", "Aki Mori", "Green Valley", "Ben Ode", "Red Rooftops", "Cleo Park"};
        // Three album rows plus the footer view make four children.
        assertEquals(shown.length / 2 + 1, list.getChildCount());
        // shown holds album and artist pairs, so row i reads entries 2i and 2i+1.
        for (int i = 0; i < shown.length / 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(shown[2 * i], ((TextView) row.findViewById(R.id.tv_album)).getText().toString());
            assertEquals(shown[2 * i + 1], ((TextView) row.findViewById(R.id.tv_artist)).getText().toString());
        }
        assertEquals("3" + screen.getString(R.string.albums),
                ((TextView) screen.findViewById(R.id.tv_bottom)).getText().toString());
    }

    @Test
    public void aSongWithoutAnAlbumNameIsListedAsAnUnknownAlbum() throws Exception {
        MusicLibrary library = MusicLibrary.start(new Object[][]{
                {8L, "Sand Dunes", 1, 190000, 40L, null, 400L, "Dee Lo", "Dee Lo"}});
        AlbumsList screen = Robolectric.buildActivity(AlbumsList.class).setup().get();
        library.bind(screen);

        View row = screen.getListView().getChildAt(0);
        // The null name is shown as this fixed label, while the artist still comes through.
        assertEquals("不明なアルバム", ((TextView) row.findViewById(R.id.tv_album)).getText().toString());
        assertEquals("Dee Lo", ((TextView) row.findViewById(R.id.tv_artist)).getText().toString());
    }
}
