package app.music;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Comparator;

/**
 * Data entry object for the Cursor that contains song data needed for displaying lists
 * Also defines a Comparator object for sorting these objects
 * The column indexes are static variables of the class
 */
public class SongEntry {

    /* The _id of the song */
    public long id = -1;

    /* The track number on the source album of this song */
    public String track;

    /* The song title */
    public String title;

    /* The name of the album of this song */
    public String album;

    /* The _id of the album of this song */
    public long albumId = -1;

    /**
     * Shared by all instances and set by initColumnIndexes(), so they hold only for cursors with
     * the same column layout.
     */
    private static int idColumn;
    private static int trackColumn;
    private static int titleColumn;
    private static int albumColumn;
    private static int albumIdColumn;
    private static int dataColumn;

    /**
     * Constructor from Cursor, the cursor read position will be the current row
     * 
     * @param c Cursor for a specific row containing a song
     */
    public SongEntry(Cursor c) {

        id = c.getLong(idColumn);
        // The track is kept as the decimal text of the integer column, e.g. 3 becomes "3", which
        // the comparator parses back.
        track = String.valueOf(c.getInt(trackColumn));
        title = c.getString(titleColumn);

        album = c.getString(albumColumn);

        // A missing or empty album name falls back to the parent folder of the file path, then to a
        // fixed label.
        if (album == null || album.isEmpty()) {
            album = MusicUtils.getParentFolderName(c.getString(dataColumn));
            if (album.isEmpty()) album = "\u4e0d\u660e\u306a\u30a2\u30eb\u30d0\u30e0";
        }
        albumId = c.getLong(albumIdColumn);

    }

    /**
     * Sets the column indexes for a query cursor required to create a SongEntry object
     * The indexes must be set before attempting to instantiate a SongEntry object
     * @param c The cursor for a query that returns all songs, shared by the object
     */
    public static void initColumnIndexes(Cursor c) {
        
        idColumn = c.getColumnIndex(MediaStore.Audio.Media._ID);
        trackColumn = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
        titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
        albumColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        albumIdColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        dataColumn = c.getColumnIndex(MediaStore.Audio.Media.DATA);

    }

    /**
     * A Comparator object to sort SongEntry objects by:
     * 1. Album name
     * 2. Album ID
     * 3. Song track
     * 4. Song title
     * 
     * Returns a high number (-10000 or 10000) if the album ID exists for one song but not the other song
     * 
     * If song album and track numbers are equal, returns the title lexicographic comparison
     * 
     * If a compared value is missing for both songs returns 0, else returns -1 if the second song
     * parameter is null, and 1 if the first song parameter is null
     */
    public static class SongComparator implements Comparator<SongEntry> {

        /**
         * Compares two SongEntry objects according to the parameters described above
         * Albums are compared by name, then by album_id, then by track, then by song title
         */
        @Override
        public int compare(SongEntry o1, SongEntry o2) {

            // Nulls sort last at each level. When a field is missing on both sides, the result is
            // 0 and later keys are ignored.
            if (o1 == null && o2 == null) return 0;
            if (o2 == null) return -1;
            if (o1 == null) return 1;

            if (o1.album == null && o2.album == null) return 0;
            if (o2.album == null) return -1;
            if (o1.album == null) return 1;

            // Names are compared ignoring case, so "abc" and "ABC" go on to the album-ID check.
            if (!o1.album.equalsIgnoreCase(o2.album)) return o1.album.compareToIgnoreCase(o2.album);

            // -1 marks a missing album ID. The magnitudes returned here only carry a sign for
            // sorting.
            if (o1.albumId == -1 && o2.albumId == -1) return 0;
            if (o2.albumId == -1) return -10000;
            if (o1.albumId == -1) return 10000;

            // Returns a fixed sign rather than the long difference, which cannot be returned as an
            // int.
            if (o1.albumId != o2.albumId) return o1.albumId - o2.albumId > 0 ? 11111 : -11111;

            if (o1.track == null && o2.track == null) return 0;
            if (o2.track == null) return -1000;
            if (o1.track == null) return 1000;

            // Numeric, not textual, order: "2" vs "10" gives (2 - 10) * 1000 = -8000.
            if (!o1.track.equals(o2.track)) return (Integer.parseInt(o1.track) - Integer
                    .parseInt(o2.track)) * 1000;

            if (o1.title == null && o2.title == null) return 0;
            if (o2.title == null) return -1;
            if (o1.title == null) return 1;
            return o1.title.compareTo(o2.title);
        }
    };

}
