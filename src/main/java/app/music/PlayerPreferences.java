/*
 * Wraps one SharedPreferences store. Reads go straight to the store. Writes go through a single
 * shared editor field: beginEdit() opens it and commitEdit() commits it synchronously and then
 * sets it to null, so every setter and clear() must run between those two calls. restoreAppdata()
 * copies the saved playback, browsing and screen state into the static AppState fields, and
 * saveAppdata() writes the same keys back from AppState in one edit. If a restore finds a value
 * stored with the wrong type, the store is wiped except for two keys and the restore runs again on
 * defaults. setMusicPath() is the one write that opens and commits its own editor.
 */
package app.music;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Classes that handle data to/from SharedPreferences Provides utility functions for viewing/changing
 * preferences
 * 
 */
public class PlayerPreferences {

    private SharedPreferences prefs;
    /**
     * Null until beginEdit() and again after commitEdit(); setMusicPath() leaves it pointing at
     * its own, already committed editor.
     */
    private SharedPreferences.Editor editor;

    /**
     * Create a PlayerPreferences object based on the provided
     * SharedPreferences instance.
     * @param prefs The SharedPreferences object to read and write
     */
    public PlayerPreferences(SharedPreferences prefs) {
        this.prefs = prefs;

    }

    /**
     * Returns def both when the key is missing and when it holds a value of another type, which
     * getBoolean reports by throwing ClassCastException.
     */
    private boolean getBooleanSafe(String key, boolean def) {
        try {
            return prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * Same guard as getBooleanSafe: a non-string value under the key yields def instead of an
     * exception.
     */
    private String getStringSafe(String key, String def) {
        try {
            return prefs.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /*
     * (null safe!)
     */
    private boolean isSameText(CharSequence c1, CharSequence c2) {

        // Null is treated as the empty string, so null and "" compare equal; other CharSequences
        // are compared by their String form, so only the characters matter, not the class.
        if (c1 == null) c1 = "";
        if (c2 == null) c2 = "";

        String s1 = c1 instanceof String ? (String) c1 : String.valueOf(c1);
        String s2 = c2 instanceof String ? (String) c2 : String.valueOf(c2);

        return s1.equals(s2);
    }

    /**
     * Clears preferences and applies the change asynchronously
     */
    public void clear() {
        // Needs an open editor from beginEdit(). apply() writes the removal in the background, and
        // puts made afterwards on the same editor still need commitEdit() to be stored.
        editor.clear();
        editor.apply();
    }

    /**
     * Commits to disk any changes to preferences since the call to beginEdit()
     * and releases the editor
     */
    public void commitEdit() {
        // commit() writes synchronously; dropping the editor means the next batch of edits has to
        // start with beginEdit().
        editor.commit();
        editor = null;
    }

    /**
     * Starts editing preferences. Call commitEdit() to commit changes to disk.
     * Remember to close the editor by calling commitEdit()!
     */
    public void beginEdit() {
        editor = prefs.edit();
    }

    public String getDateShowedEndOfSupportAnnounce(String defaultTimeYMD) {
        return getStringSafe("DateShowedEndOfSupportAnnounce", defaultTimeYMD);
    }

    public String getMusicPath() {
        // Reads without the type guard, so a non-string value under this key throws
        // ClassCastException; a missing key gives the empty string.
        return prefs.getString("MUSIC_PATH", "");
    }

    public boolean getEndOfSupportAnnounce(boolean defaultAnnounce) {
        return getBooleanSafe("EndOfSupportAnnounce", defaultAnnounce);
    }
    
    /**
     * get Version Name value
     */
    public String getVersionName(){
        if (prefs != null) {
            // Null when no version was stored or when prefs is null.
            return prefs.getString("KEY_VERSION_NAME", null);
        }
        return null;
    }

    /**
     * get UserPolicyDispSetting value
     */
    public boolean getUserPolicyDispSetting() {
        return prefs.getBoolean("KEY_USER_POLICY_DISP_SETTING", false);
    }

    /**
     * is VersionChanged
     */
    public boolean isVersionChanged(String newVersion) {
        // A null new version counts as changed. Otherwise null and empty compare equal: stored
        // null with new "" gives false, and stored "1.0" with new "1.1" gives true.
        if (newVersion == null) {
            return true;
        }
        return !isSameText(newVersion, getVersionName());
    }

    public void setDateShowedEndOfSupportAnnounce(String value) {
        // Like the other setters, this only stages the value on the editor from beginEdit();
        // nothing is stored until commitEdit().
        editor.putString("DateShowedEndOfSupportAnnounce", value);
    }

    public void setEndOfSupportAnnounce(boolean dontShowAgain) {
        editor.putBoolean("EndOfSupportAnnounce", dontShowAgain);

    }

    /**
     * set UserPolicyDispSetting value
     */
    public void setUserPolicyDispSetting(boolean userPolicyDispSetting) {
        editor.putBoolean("KEY_USER_POLICY_DISP_SETTING", userPolicyDispSetting);
    }

    /**
     * set Version Name value
     */
    public void setVersionName(String versionName) {
        editor.putString("KEY_VERSION_NAME", versionName);
    }

    public void restoreAppdata() {
        try {
            Log.v("MusicPlayerPreferences", "restoreAppdata");
            // get data and save to appstate
            AppState.currentIndex = prefs.getInt("KEY_LAST_SCEEN_SHOWED", 1);
            AppState.albumsForAlbumArtist = prefs.getBoolean("KEY_ALBUM_ARTIST_ID", false);
            AppState.albumsArtistName = prefs.getString("KEY_ALBUM_ARTIST",
                    "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8");

            AppState.allSongsForAlbumArtist = prefs.getBoolean("allsongs-artist-id", false);
            AppState.allSongsAlbumId = prefs.getLong("allsong-album-id", -1);
            AppState.allSongsArtistName = prefs.getString("allsong-artist-name",
                    "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8");
            
            AppState.albumsAlbumArtistNull = prefs.getBoolean("KEY_ALBUM_IS_ALBUMARTIST_NULL", false);
            AppState.albumsArtistNameUsed = prefs.getBoolean("KEY_ALBUM_IS_USED_ARTISTNAME", false);
            AppState.allSongsAlbumArtistNull = prefs.getBoolean("KEY_ALLSONG_IS_ALBUMARTIST_NULL", false);
            AppState.allSongsArtistNameUsed = prefs.getBoolean("KEY_ALLSONG_IS_USED_ARTISTNAME", false);
            AppState.playbackForAlbumArtist = prefs.getBoolean("KEY_PLAYBACK_IS_FOR_ALBUMARTIST",
                    false);
            AppState.playbackAlbumArtistNull = prefs.getBoolean("KEY_PLAYBACK_IS_ALBUMARTIST_NULL", false);
            AppState.playbackAlbumId = prefs.getLong("KEY_PLAYBACK_ALBUM_ID", -1);
            AppState.playbackArtistName = prefs.getString("KEY_PLAYBACK_ARTIST",
                    "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8");
            AppState.playbackArtistNameUsed = prefs.getBoolean("KEY_PLAYBACK_IS_USED_ARTISTNAME", false);

            AppState.playingSongId = prefs.getLong("playing-song-id", -1);
            AppState.playingSongPosition = prefs.getInt("playing-song-pos", 0);
            AppState.randomMode = prefs.getBoolean("playing-is-random", false);
            // Only the three strings written by saveAppdata() are recognized; any other value,
            // including this default, maps to REPEAT_ALL.
            String repeat = prefs.getString("playing-repeat", "repeat-all");
            if (repeat.equals("repeat-album")) {
                AppState.repeatMode = Constants.RepeatMode.REPEAT_ALBUM;
            } else if (repeat.equals("repeat-tune")) {
                AppState.repeatMode = Constants.RepeatMode.REPEAT_TUNE;
            } else {
                AppState.repeatMode = Constants.RepeatMode.REPEAT_ALL;
            }
            AppState.playing = prefs.getBoolean("playing-is-playing", false);
            AppState.appInfoType = prefs.getInt("appinfo-lastitem", 0);
            AppState.previousTab = prefs.getInt("appinfo-prevtab", 0);
            AppState.artworkAlbumId = prefs.getLong("artworkview-albumid", -1);

            // appDataRestored is never persisted; every restore sets it to true.
            AppState.appDataRestored = true;
            Log.v("MusicPlayerPreferences", "playing position: " + AppState.playingSongPosition);
        } catch (ClassCastException e) {
            e.printStackTrace();
            // Any wrongly typed value lands here. The user-policy flag and the version name are
            // read first so they survive the wipe. Every other key, including the music path and
            // the end-of-support keys, is removed.
            boolean disp = getUserPolicyDispSetting();
            String ver = getVersionName();
            beginEdit();
            clear();
            setUserPolicyDispSetting(disp);
            setVersionName(ver);
            // Committing before the second run makes it read the cleared store, where none of the
            // keys it reads exist, so each getter returns its default and no ClassCastException
            // can recur.
            commitEdit();
            // restore after clear
            restoreAppdata();
        }
    }

    public void saveAppdata() {
        Log.v("MusicPlayerPreferences", "saveAppdata");
        Log.v("MusicPlayerPreferences", "playing position: " + AppState.playingSongPosition);
        Log.v("MusicPlayerPreferences", "repeat, random mode: " + AppState.repeatMode + ","
                + AppState.randomMode);
        // All keys are staged on one editor and written by a single commit. This must not be
        // called while another edit is open, because beginEdit() replaces the editor and its
        // staged changes.
        beginEdit();
        editor.putInt("KEY_LAST_SCEEN_SHOWED", AppState.currentIndex);
        editor.putBoolean("KEY_ALBUM_ARTIST_ID", AppState.albumsForAlbumArtist);
        editor.putString("KEY_ALBUM_ARTIST", AppState.albumsArtistName);

        editor.putBoolean("allsongs-artist-id", AppState.allSongsForAlbumArtist);
        editor.putLong("allsong-album-id", AppState.allSongsAlbumId);
        editor.putString("allsong-artist-name", AppState.allSongsArtistName);
        
        editor.putBoolean("KEY_ALBUM_IS_ALBUMARTIST_NULL", AppState.albumsAlbumArtistNull);
        editor.putBoolean("KEY_ALBUM_IS_USED_ARTISTNAME", AppState.albumsArtistNameUsed);
        editor.putBoolean("KEY_ALLSONG_IS_ALBUMARTIST_NULL", AppState.allSongsAlbumArtistNull);
        editor.putBoolean("KEY_ALLSONG_IS_USED_ARTISTNAME", AppState.allSongsArtistNameUsed);
        editor.putBoolean("KEY_PLAYBACK_IS_FOR_ALBUMARTIST", AppState.playbackForAlbumArtist);
        editor.putBoolean("KEY_PLAYBACK_IS_ALBUMARTIST_NULL", AppState.playbackAlbumArtistNull);
        editor.putLong("KEY_PLAYBACK_ALBUM_ID", AppState.playbackAlbumId);
        editor.putString("KEY_PLAYBACK_ARTIST", AppState.playbackArtistName);
        editor.putBoolean("KEY_PLAYBACK_IS_USED_ARTISTNAME", AppState.playbackArtistNameUsed);

        editor.putLong("playing-song-id", AppState.playingSongId);
        editor.putInt("playing-song-pos", AppState.playingSongPosition);
        editor.putBoolean("playing-is-random", AppState.randomMode);
        // Writes the same strings restoreAppdata() parses; any mode other than album or tune is
        // stored as repeat-all, so all three modes survive a save and restore.
        switch (AppState.repeatMode) {
            case REPEAT_ALBUM:
                editor.putString("playing-repeat", "repeat-album");
                break;
            case REPEAT_TUNE:
                editor.putString("playing-repeat", "repeat-tune");
                break;
            default:
                editor.putString("playing-repeat", "repeat-all");
                break;
        }
        editor.putBoolean("playing-is-playing", AppState.playing);
        editor.putInt("appinfo-lastitem", AppState.appInfoType);
        editor.putInt("appinfo-prevtab", AppState.previousTab);
        editor.putLong("artworkview-albumid", AppState.artworkAlbumId);

        commitEdit();
    }

    public void setMusicPath(String path) {
        // Opens and commits its own editor and replaces the shared field, so calling this between
        // beginEdit() and commitEdit() loses the earlier editor's staged changes.
        editor = prefs.edit();
        editor.putString("MUSIC_PATH", path);
        editor.commit();
    }
}
