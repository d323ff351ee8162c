package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;

import java.util.ArrayList;
import java.util.List;

import app.music.MusicUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens of the media tests, opened from the intents the app itself starts, and the texts
 * of their lists as the screens' own adapters show them.
 */
final class Screens {

    private Screens() {
    }

    /** Builds the screen the intent names (through onResume) and binds it to the library's service. */
    static Activity open(MusicLibrary library, Intent intent) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        library.bind(screen);
        return screen;
    }

    /** The activity the action starts (null when it starts none). */
    static Intent started(Runnable action) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        action.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the album list (as its tab does), then the songs of its album at row, as a tap opens them. */
    static Activity openAlbum(MusicLibrary library, int row) throws ReflectiveOperationException {
        Activity albums = open(library, new Intent(RuntimeEnvironment.getApplication(), AlbumsList.class));
        return open(library, started(() -> pick(albums, row)));
    }

    /** Taps the row at position in the screen's list. */
    static void pick(Activity screen, int position) {
        ListView list = ((ListActivity) screen).getListView();
        list.performItemClick(row(screen, position), position, list.getItemIdAtPosition(position));
    }

    /** The view the screen's list adapter gives for position (the footer at the end). */
    static View row(Activity screen, int position) {
        ListView list = ((ListActivity) screen).getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the view textId in each row of the screen's list, the footer left out. */
    static List<String> rows(Activity screen, int textId) {
        ListView list = ((ListActivity) screen).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) row(screen, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The text of the list's footer. */
    static String footer(Activity screen) {
        int last = ((ListActivity) screen).getListView().getCount() - 1;
        return ((TextView) row(screen, last).findViewById(R.id.tv_bottom)).getText().toString();
    }

    /**
     * Puts back the process-wide state that the player screens (Playback, SongsList,
     * ArtworkView) set while they are open, as closing them would.
     */
    static void closePlayerScreens() {
        Playback.instance = null;
        MusicUtils.mainActivity = null;
        MusicUtils.playingActivity = null;
        MusicUtils.ignoreNaviEvents = false;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
