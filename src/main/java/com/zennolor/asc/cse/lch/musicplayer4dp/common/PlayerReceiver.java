/*
 * Reacts to the app's own file-change broadcasts and to media-scanner broadcasts, acting on the
 * running MusicPlayerService instance. A DELETE of the current song only sets static flags. The
 * actual handling waits for the scanner-finished broadcast, where refreshPlayer re-queries the
 * library, then releases the player and advances or resets. Video-capture broadcasts pause
 * playback on CREATE and resume it on FINSIH while touch lock is on.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.util.ArrayList;

import app.music.MusicUtils;

public class PlayerReceiver extends BroadcastReceiver {

    private final String tag = "PlayerReceiver";
    /**
     * Set when a delete broadcast names the current song, then consumed and cleared by
     * refreshPlayer. It is static, so the flag survives until a later broadcast, which may reach a
     * different receiver instance.
     */
    private static boolean songDeleted = false;
    /**
     * Cleared when the deleted song was not playing. refreshPlayer then releases the player again
     * after advancing, so nothing starts playing, and sets this back to true.
     */
    private static boolean resumeOnDelete = true;

    public void refreshPlayer() {
    	MusicPlayerService instance = MusicPlayerService.instance;
    	// With no service running there is nothing to refresh. Both flags stay set until a later
    	// call finds the service.
    	if(instance == null){
    		return;
    	}
        instance.queryAllSongs();
        instance.queryArtists();
        instance.queryAlbums();
        instance.queryAllSongsGroupByAlbum();
    	instance.refreshQueue();
        instance.startFolderScan();
        if (songDeleted) {
            songDeleted = false;
            // Releases first, so the deleted file is no longer in use. advance(true) then reports
            // whether another song could be taken up.
            instance.releasePlayer();

            if (instance.advance(true)) {
                Toast.makeText(instance, "曲が削除されました。次の曲を再生します。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(instance, "曲が削除されました。", Toast.LENGTH_LONG).show();
                instance.resetState();
            }

            // For example, a paused song is deleted and a next song exists: advance moves to it,
            // and this second release keeps it from playing.
            if (!resumeOnDelete) {
                resumeOnDelete = true;
                instance.releasePlayer();
            }
        }
        instance.broadcastDataUpdated();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores the broadcast when running under any other package name.
        if (!context.getPackageName().equals("com.zennolor.asc.cse.lch.musicplayer4dp"))
            return;
        String action = intent.getAction();

        if ("com.zennolor.asc.cse.lch.musicplayer4dp.MUSIC_FILE_CHANGED".equals(action)) {
            if (MusicPlayerService.instance == null) {
                return;
            }

            String operation = intent.getStringExtra("MUSIC_FILE_OPERATION");
            if ("DELETE".equals(operation)) {
                ArrayList<String> deletedFiles = (ArrayList<String>) intent
                        .getSerializableExtra("FILE_NAME");
                boolean currentSongDeleted = false;
                // Only an exact string match with the current song path counts. One match is
                // enough, so the loop stops at the first.
                for (String fileName : deletedFiles) {
                    if (fileName.equals(MusicPlayerService.instance.getCurrentSongPath())) {
                        currentSongDeleted = true;
                        break;
                    }
                }
                if (currentSongDeleted) {
                    songDeleted = true;
                    if (!MusicPlayerService.instance.isPlaying()) {
                        resumeOnDelete = false;
                    }
                }
            }

        } else if ("com.zennolor.asc.cse.lch.musicplayer4dp.VIDEO_FILE_CHANGED".equals(action)) {
            Log.v(tag, "intent action music file changed");
            if (MusicPlayerService.instance == null) {
                return;
            }
            // PlayBackのタッチロック状態を確認する
            if ("CREATE".equals(intent.getStringExtra("TAKE_VID_STATE"))) {
            	MusicPlayerService.instance.pauseForFocusLoss();
                
            } else if ("FINSIH".equals(intent.getStringExtra("TAKE_VID_STATE"))) {
            	// Resumes only while touch lock is on, whereas CREATE pauses in every case.
            	if(MusicUtils.touchLocked){
            		MusicPlayerService.instance.resume();
            	}
            }
        } else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            // Skipped when scans are marked as ignored. The finished broadcast below still
            // refreshes whatever this flag says.
            if (!MusicUtils.mediaScanIgnored && MusicPlayerService.instance != null) {
                MusicPlayerService.instance.broadcastDataUpdating();
            }
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
             refreshPlayer();
        }

    }
}
