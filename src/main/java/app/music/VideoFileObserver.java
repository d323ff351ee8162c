/*
 * Watches a path and, when a file whose name ends in ".mp4.tmp" is created or closed after
 * writing, sends an explicit broadcast to a receiver class in this app's package. The broadcast
 * carries the extra TAKE_VID_STATE set to "CREATE" or to the finish value.
 */
package app.music;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

public class VideoFileObserver extends FileObserver {

    private Context context;

    /**
     * Matched only at the end of the name: "clip.mp4.tmp" counts, while "clip.mp4" and "clip.tmp"
     * do not.
     */
    private final String tempSuffix = ".mp4.tmp";

    public VideoFileObserver(String path, Context context) {
        // No events arrive until startWatching() is called; this constructor observes all event
        // types, and onEvent filters them.
        super(path);
        this.context = context;
    }

    /**
     * @param fileName the name of the file to check
     * @return true if the file is a temporary video file
     */
    private boolean isTempFile(String fileName) {
        if (fileName.endsWith(tempSuffix)) {
            return true;
        }
        return false;
    }

    /**
     * Notifies the player receiver when a temporary video file is created or finished
     */
    @Override
    public void onEvent(int event, String path) {
        Intent intent;
        // Only CREATE and CLOSE_WRITE are handled and every other event is ignored; path is
        // relative to the watched path.
        switch (event) {
            case FileObserver.CREATE:

                intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.VIDEO_FILE_CHANGED");
                // setClassName makes the intent explicit, so only that receiver class in this
                // package receives it.
                intent.setClassName(this.context.getPackageName(), "com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver");
                if (isTempFile(path)) {
                    intent.putExtra("TAKE_VID_STATE", "CREATE");
                    this.context.sendBroadcast(intent);
                }
                break;

            case FileObserver.CLOSE_WRITE:

                intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.VIDEO_FILE_CHANGED");
                intent.setClassName(this.context.getPackageName(), "com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver");
                if (isTempFile(path)) {
                    intent.putExtra("TAKE_VID_STATE", "FINSIH");
                    this.context.sendBroadcast(intent);
                }
                break;

        }
    }
}
