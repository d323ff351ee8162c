/*
 * Checks how the list screens and PlayerReceiver react to the system's media scanner broadcasts. A
 * scan start empties the album, artist and song lists down to their footers and shows the scanning
 * text. A scan finish, after a row has been added to MusicLibrary, reloads them with the new
 * counts. Further tests check that the receiver changes nothing when scans are flagged as ignored,
 * when a video broadcast reaches it through another package's context, or when no player service
 * instance exists. Folders.reset puts back the MusicUtils static flags after each test.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.BaseListActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver;
import com.zennolor.asc.cse.lch.musicplayer4dp.media.MusicLibrary;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.music.MusicUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    @After
    public void tearDown() {
        Folders.reset();
    }

    private static String footer(BaseListActivity screen) {
        // The footer's text holds the count or the scanning message.
        return ((TextView) screen.findViewById(R.id.tv_bottom)).getText().toString();
    }

    @Test
    public void scanEmptiesTheListsThenReloadsLibraryAndLists() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        List<BaseListActivity> screens = Arrays.asList(Robolectric.buildActivity(AlbumsList.class).setup().get(),
                Robolectric.buildActivity(ArtistsList.class).setup().get(),
                Robolectric.buildActivity(AllSongsList.class).setup().get());
        for (BaseListActivity screen : screens) {
            // Each screen is bound to the library before the scan, so all three react to the
            // broadcasts.
            library.bind(screen);
        }

        Folders.scanner(Intent.ACTION_MEDIA_SCANNER_STARTED);
        for (BaseListActivity screen : screens) {
            ListView list = screen.getListView();
            // When the adapter's count equals the footer count, no data rows are left.
            assertEquals(list.getFooterViewsCount(), list.getAdapter().getCount());
            assertEquals(screen.getString(R.string.media_scanning), footer(screen));
        }

        // Adds one song in a new album by a new artist, so the counts become 3+1 albums, 3+1
        // artists and 7+1 songs.
        MusicLibrary.add(new Object[]{8L, "Sand Dunes", 1, 190000, 40L, "Amber Hills", 400L, "Dee Lo", "Dee Lo"});
        Folders.scanner(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Gives the reloads posted after the finish broadcast 100 ms to run.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        int[] units = {R.string.albums, R.string.artists, R.string.tunes};
        // The counts follow the same order as the units and the screens.
        String[] counts = {"4", "4", "8"};
        for (int i = 0; i < units.length; i++) {
            assertEquals(counts[i] + screens.get(i).getString(units[i]), footer(screens.get(i)));
        }
    }

    @Test
    public void receiverIgnoresIgnoredScansAndOtherPackages() throws Exception {
        MusicPlayerService service = MusicLibrary.start().service;
        MusicUtils.mediaScanIgnored = true;
        Folders.scanner(Intent.ACTION_MEDIA_SCANNER_STARTED);
        // With the ignore flag set, a scan start does not mark a scan as running.
        assertFalse(MusicUtils.mediaScanning);

        service.resume();
        // This context reports another package name; a video broadcast handled through it must not
        // pause the music that is playing.
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        new PlayerReceiver().onReceive(other, new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.VIDEO_FILE_CHANGED")
                .putExtra("TAKE_VID_STATE", "CREATE"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void receiverWithoutThePlayerServiceLetsScansAndRecordingsPass() {
        // With no service instance, the receiver has to handle both broadcasts without acting on a
        // player.
        MusicPlayerService.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        new PlayerReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED));
        // Sent with an explicit class, so the broadcast reaches the manifest's PlayerReceiver and
        // is delivered once the looper idles.
        app.sendBroadcast(new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.VIDEO_FILE_CHANGED")
                .setClassName(app, PlayerReceiver.class.getName()).putExtra("TAKE_VID_STATE", "CREATE"));
        ShadowLooper.idleMainLooper();
        // A scan start that arrives without a service leaves the scanning flag false.
        assertFalse(MusicUtils.mediaScanning);
    }
}
