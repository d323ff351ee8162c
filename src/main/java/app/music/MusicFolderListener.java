/*
 * Watches one directory and turns audio-file and subdirectory events into a delayed broadcast plus
 * a media rescan. onEvent filters events, records the operation on a shared intent and the path in
 * changedFiles, and reschedules notifyRunnable three seconds out, so a burst of events yields one
 * broadcast. The context, intent, pending flag, handler and path list are static, so every
 * instance feeds the same batch. The context is whichever instance was constructed last. New or
 * moved-in subdirectories get their own watcher, registered with MusicPlayerService.instance.
 */
package app.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicFolderListener extends FileObserver {
    private static Context context;
    /**
     * Each event overwrites this intent's MUSIC_FILE_OPERATION extra, so a batch broadcast carries
     * only the last operation, while FILE_NAME lists every path.
     */
    private static Intent notifyIntent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.MUSIC_FILE_CHANGED");
    /**
     * Set when an add or delete is queued. A MODIFY clears it, and notifyRunnable sends nothing if
     * the flag is false when it fires.
     */
    private static boolean pendingNotify = false;
    /**
     * Created when the class is loaded, so it posts to the looper of the thread that loaded it.
     */
    private static Handler handler = new Handler();
    private String watchPath;
    public static ArrayList<String> changedFiles = new ArrayList<>();
    private static final Map<String, String> mimeByExtension = new HashMap<>();

    private static Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingNotify) {
                pendingNotify = false;
                notifyIntent.putExtra("FILE_NAME", changedFiles);
                // The broadcast goes to the receiver class set in onEvent; a fresh intent and a
                // fresh list then start the next batch.
                context.sendBroadcast(notifyIntent);
                notifyIntent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.MUSIC_FILE_CHANGED");
                changedFiles = new ArrayList<>();
                if (context != null) {
                    // Rescans the whole external storage root rather than only the changed files.
                    MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("MusicFolderListener", "OnScanCompletedListener");
                        }
                    });
                }
            }
        }
    };

    public MusicFolderListener(String path, Context context) {
        super(path);
        MusicFolderListener.context = context;
        this.watchPath = path;
    }

    private static void putMimeType(String mimeType, String extension) {
        mimeByExtension.put(extension, mimeType);
    }

    private String getExtension(String fileName) {
        String ext = null;
        if (!(fileName == null || fileName.isEmpty())) {
            int periodPosition = fileName.lastIndexOf(".");
            // The dot must come after index 0, so a name like .mp3 has no extension. song.MP3
            // gives mp3, and song. gives null.
            if (periodPosition > 0) {
                ext = fileName.substring(periodPosition + 1);
                if (ext == null || ext.isEmpty()) {
                    ext = null;
                } else {
                    ext = ext.toLowerCase();
                }
            }
        }
        return ext;
    }

    private String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        String mimeType = null;
        if (ext != null) {
            // The table filled in the static block is checked first; the platform map is used only
            // when it has no entry.
            mimeType = mimeByExtension.get(ext);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return mimeType;
    }

    public static String resolvePath(File initpath, String nonRootPath) {
        String resolvedPath = "";
        if (initpath.exists()) {
            return initpath.getPath();
        }
        String currentSongPath = MusicPlayerService.instance.getCurrentSongPath();
        if (!(currentSongPath == null || currentSongPath.isEmpty() || currentSongPath.equalsIgnoreCase(""))) {
            // Takes the segment of the song path at the index equal to nonRootPath's segment
            // count. For example, /mnt/sdcard splits into 3 pieces, so /mnt/ext/Music/x.mp3 yields
            // piece 3, Music, and the result is /mnt/sdcard/Music.
            return nonRootPath + "/" + currentSongPath.split("/")[nonRootPath.split("/").length];
        }
        // An empty string is returned when the file is missing and no song path is known.
        return resolvedPath;
    }

    void logEvent(int event, String path) {
        // MODIFY returns after printing its path. The other listed events break to the shared path
        // print below, and unlisted events print nothing.
        switch (event) {
            case FileObserver.MODIFY:
                System.out.println("MusicFolderListener: event modify");
                System.out.println("MusicFolderListenerpath: " + path);
                return;
            case FileObserver.CLOSE_WRITE:
                System.out.println("MusicFolderListener: event close_write");
                break;
            case FileObserver.MOVED_TO:
                System.out.println("MusicFolderListener: event move_to ");
                System.out.println("MusicFolderListenerpath: " + path);
                System.out.println("MusicFolderListener: create a new folder");
                break;
            case FileObserver.DELETE:
                System.out.println("MusicFolderListener: event delete");
                break;
            // The large codes are the directory bit 1073741824 plus the file code.
            case 1073741824 | FileObserver.MOVED_TO:
                System.out.println("MusicFolderListener: event rename folder");
                break;
            case 1073741824 | FileObserver.CREATE:
                System.out.println("MusicFolderListener: create a new folder");
                break;
            case 1073741824 | FileObserver.DELETE:
                System.out.println("MusicFolderListener: event delete folder");
                break;
            default:
                return;
        }
        System.out.println("MusicFolderListenerpath: " + path);
    }

    @Override
    public void onEvent(int event, String path) {
        String mimeType = getMimeType(path);
        // Only directory events (those with the 1073741824 bit) and events whose name maps to an
        // audio MIME type go past this point.
        if ((mimeType != null && mimeType.startsWith("audio")) || (event & 1073741824) != 0) {
            logEvent(event, path);
            // Every event that passes the filter retargets the shared intent at the package's
            // PlayerReceiver class.
            notifyIntent.setClassName(context.getPackageName(), "com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver");
            switch (event) {
                case FileObserver.MODIFY:
                    // A MODIFY keeps any queued batch from sending until a later add or delete
                    // sets the flag again; the posted runnable still fires but does nothing.
                    pendingNotify = false;
                    return;
                case FileObserver.CLOSE_WRITE:
                case FileObserver.MOVED_TO:
                    // An add is signalled on CLOSE_WRITE, when the write has finished, not while
                    // the file is still being written, or when a file is moved in.
                    notifyIntent.putExtra("MUSIC_FILE_OPERATION", "ADD");
                    break;
                case FileObserver.DELETE:
                    notifyIntent.putExtra("MUSIC_FILE_OPERATION", "DELETE");
                    break;
                case 1073741824 | FileObserver.MOVED_TO:
                case 1073741824 | FileObserver.CREATE:
                    // The new subdirectory gets its own watcher with the joined path, added
                    // through the service, and no broadcast is queued for it.
                    MusicFolderListener fileObserver = new MusicFolderListener(this.watchPath + "/" + path, context);
                    MusicPlayerService.instance.addWatcher(fileObserver);
                    return;
                default:
                    return;
            }
            // Coalesce bursts of changes into one broadcast after a short delay
            pendingNotify = true;
            // Removing the earlier post restarts the 3000 ms wait, so the broadcast goes out three
            // seconds after the last add or delete.
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, 3000L);
            changedFiles.add(this.watchPath + "/" + path);
        }
    }

    static {
        // Lowercase extensions mapped to MIME types. Every entry starts with audio, so these files
        // pass the filter in onEvent.
        putMimeType("audio/mp4", "mp4");
        putMimeType("audio/ts", "ts");
        putMimeType("audio/aac", "aac");
        putMimeType("audio/3gp", "3gp");
        putMimeType("audio/flac", "flac");
        putMimeType("audio/rttl", "rtttl");
        putMimeType("audio/rtx", "rtx");
        putMimeType("audio/ota", "ota");
        putMimeType("audio/omy", "omy");
        putMimeType("audio/ogg", "ogg");
        putMimeType("audio/mkv", "mkv");
    }
}
