/*
 * Builds a song record from the current row of a MediaStore audio cursor and fills gaps so that
 * title, album and artist are not left empty. Both constructors read the same columns. The one
 * taking a Context also opens the file through MediaMetadataRetriever to take the track number
 * from the file's tags. Both then replace an empty title with the file name without extension or a
 * numbered label, an empty album with the parent folder name or a fixed label, and an empty or
 * "<unknown>" artist with a fixed label.
 */
package app.music;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Data entry object holding the song data read from the current row of a Cursor
 */
public class TrackInfo {

    public TrackInfo(Context context, Cursor c) {
        // The cursor must be positioned on a row and must include every column read here; indexes
        // are looked up by name on each call.
        id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
        title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
        path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));

        // This cursor value is kept whenever the metadata read below fails or yields no number.
        track = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.TRACK));
        // read the track number from the file's metadata, dropping any "/total" part
        String findTrack = null;
        try {
            MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
            // The file is addressed by the external audio content URI followed by "/" and the song
            // id.
            metaRet.setDataSource(context,
                    Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id));
            findTrack = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            // "3/12" becomes "3"; "/12" leaves an empty string, which becomes "0"; a value without
            // a slash passes through unchanged.
            if (findTrack != null && findTrack.contains("/")) {
                findTrack = findTrack.substring(0, findTrack.indexOf("/"));
                if (findTrack == null || findTrack.isEmpty()) {
                    findTrack = "0";
                }
            }
            try {
                // A null or non-numeric tag makes parseInt throw; the exception is swallowed, so
                // track keeps the cursor value.
                track = Integer.parseInt(findTrack);
            } catch (Exception e) { }
            metaRet.release();

        } catch(Exception e){}
        // When the file name is also empty, a fixed label is used, with the track number appended
        // unless track is -1.
        if(title==null || title.isEmpty()) {
            title = MusicUtils.getFileNameWithoutExtension(path);
            if(title==null || title.isEmpty()) {
                if(track == -1) {
                    title = "トラック";
                } else {
                    title = "トラック" + track;
                }
            }
        }
        if(album==null || album.isEmpty()) {
            album = MusicUtils.getParentFolderName(path);
            if(album==null || album.isEmpty()) {
                album = "\u4e0d\u660e\u306a\u30a2\u30eb\u30d0\u30e0";
            }
        }
        // "<unknown>" is matched ignoring case, so "<UNKNOWN>" also gets the fixed label.
        if(artist==null || artist.isEmpty() || "<unknown>".equalsIgnoreCase(artist)) {
            artist = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
        }
    }
    /**
     * Same as the other constructor but without opening the file, so track comes only from the
     * cursor's TRACK column.
     */
    public TrackInfo(Cursor c, boolean isAlbum) {
        id = c.getLong(c.getColumnIndex( MediaStore.Audio.Media._ID));
        title = c.getString(c.getColumnIndex( MediaStore.Audio.Media.TITLE));
        album = c.getString(c.getColumnIndex( MediaStore.Audio.Media.ALBUM));
        albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        artist = c.getString(c.getColumnIndex( MediaStore.Audio.Media.ARTIST));
        duration = c.getLong(c.getColumnIndex( MediaStore.Audio.Media.DURATION));
        path = c.getString(c.getColumnIndex( MediaStore.Audio.Media.DATA));

        track = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.TRACK));
        if(title==null || title.isEmpty()) {
            title = MusicUtils.getFileNameWithoutExtension(path);
            if(title==null || title.isEmpty()) {
                if(track == -1) {
                    title = "トラック";
                } else {
                    title = "トラック" + track;
                }
            }
        }
        if(album==null || album.isEmpty()) {
            album = MusicUtils.getParentFolderName(path);
            if(album==null || album.isEmpty()) {
                album = "\u4e0d\u660e\u306a\u30a2\u30eb\u30d0\u30e0";
            }
        }
        if(artist==null || artist.isEmpty() || "<unknown>".equalsIgnoreCase(artist)) {
            artist = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
        }
    }
    /* The _id of the song */
    public long id;

    /* The track number on the source album of this song */
    public long track = -1;

    /* The song title */
    public String title;

    /* The name of the album of this song */
    public String album;

    /* The _id of the album of this song */
    public long albumId;

    /* The name of the artist of this song */
    public String artist;

    /* The duration of this song */
    public long duration;

    /* The full path of this song */
    public String path;

}
