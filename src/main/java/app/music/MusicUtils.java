package app.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.dpp.DppPackageChecker;
import app.support.NotificationHelper;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * MusicUtils - Utility class for music-related operations
 * 
 * This class contains static utility methods for the music player application,
 * including UI helpers, navigation, artwork handling, and notifications.
 */
public class MusicUtils {
	
    public static OutputState outputState = OutputState.UNKNOWN;

    public static boolean outputEnabled = false, extraFlag = false, statusFlag = false, driverPassStarted = false, touchLocked = false, serviceStarted = false, driverPassShowing = false, optionFlag = false, controlFlag = false, viewFlag = false, sessionFlag = false, driving = false, mediaScanning = false, ignoreNaviEvents = false, negotiated = false, noMusicData = false, keepActivities = false, mediaScanIgnored = false;
    public static Activity playingActivity = null, mainActivity = null;
    /**
     * currentTabId -1 means no tab has been selected yet, so the first navigation is never
     * skipped.
     */
    public static int longestScrollDuration = 0, currentTabId = -1;

    // Private members
    private static final BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
    private static final BitmapFactory.Options streamOptions = new BitmapFactory.Options();
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    private static final HashMap<Long, Drawable> drawableCache = new HashMap<Long, Drawable>();

    static {
        // Initialize bitmap options
        final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;
        scaleOptions.inPreferredConfig = DEFAULT_CONFIG;
        scaleOptions.inDither = false;
        
        streamOptions.inPreferredConfig = DEFAULT_CONFIG;
        streamOptions.inDither = false;
    }

    public static Bitmap defaultArtwork = null;
    static int artWidth = 500, artHeight = 500;

    /**
     * Creates a tilted 3D effect by applying a matrix transformation to the artwork
     */
    private static Bitmap tiltAndCrop(Bitmap originalBitmap, int itemCount, int imageWidth) {
        final int btw = originalBitmap.getWidth(), bth = originalBitmap.getHeight();

        // Create transformation matrix and camera
        Matrix matrix = new Matrix();
        final Camera camera = new Camera();
        
        camera.save();

        float degree = 9; // Default rotation degree        
        // Determine rotation angle based on resolution and output state
        if ((imageWidth == 1920) || (imageWidth == 1024)) {
            // Only 1920- and 1024-wide targets change the default 9 degrees: without output
            // 11520/1920 = 6 and 11520/1024 = 11.25, with output 6480/1920 = 3.375 and 6480/1024 ≈
            // 6.33.
            degree = (!outputEnabled || outputState != OutputState.OUTPUT) ? 11520f / imageWidth : 6480f / imageWidth;
        }

        camera.rotateY(degree);
        camera.getMatrix(matrix);
        camera.restore();

        // Calculate offset parameters for transformation
        int paramW = -btw / 2;
        // Integer division runs first: for a 583-high reflected bitmap with itemCount 6, 583 / 7 =
        // 83 and 83 * 6 = 498, so the pivot sits near the bottom of the artwork above the
        // reflection.
        int paramH = bth / (itemCount + 1) * itemCount;
        // The pre/post translation pair rotates about the horizontal centre and the point paramH /
        // 2 down, not about the top-left corner.
        matrix.preTranslate(paramW, -paramH / 2);
        matrix.postTranslate(btw / 2, paramH / 2);

        // Apply 3D transformation to bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, btw, bth, matrix, true);

        // Calculate crop region based on resolution
        int deltaCrop = 13;
        if ((imageWidth > 1500 && (!outputEnabled || outputState != OutputState.OUTPUT)) || (imageWidth > 1000 && outputEnabled && (outputState == OutputState.OUTPUT))) {
            deltaCrop = 25;
        }

        // Crop bitmap to final size
        paramW = rotatedBitmap.getWidth();
        // For a rotated height of 583 this gives 83 * 6 - 13 = 485; the wider crop of 25 applies
        // under the same resolution rule as scaleArtwork.
        paramH = rotatedBitmap.getHeight() / (itemCount + 1) * itemCount - deltaCrop;

        // The height taken is paramH plus one eighteenth (485 + 26 = 511 in the example). It must
        // not exceed the rotated height, or createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(rotatedBitmap, 0, 0, paramW, paramH + paramH / 18);
    }

    /**
     * Scales bitmap to fit a 65x65 thumbnail
     */
    public static Bitmap scaleToThumbnail(Bitmap original) {
        int orgWidth = original.getWidth();
        int orgHeight = original.getHeight();
        
        final float SIZE = 65f;
        // The smaller ratio keeps both edges within 65: a 200x100 image scales by 0.325 to about
        // 65x33.
        float fScale = SIZE / orgWidth;
        float sScale = SIZE / orgHeight;
        float scale = (fScale < sScale) ? fScale : sScale;
        
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        
        return Bitmap.createBitmap(original, 0, 0, orgWidth, orgHeight, m, true);
    }

    /**
     * Builds a notification for the music player service
     */
    public static Notification buildNotification(Context context) {
        // Below O this returns null, since notification channels exist only from O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NotificationHelper.createNotification(
                context,
                "default",
                context.getString(R.string.notification_channel_title),
                context.getString(R.string.content_title),
                R.drawable.dp_02_smallicon_app,
                false,
                ""
            );
        }
        return null;
    }

    /**
     * Creates a reflection effect for artwork
     */
    public static Bitmap createReflection(Bitmap originalBitmap, int itemCount) {
        final int btw = originalBitmap.getWidth();
        final int bth = originalBitmap.getHeight();

        // Create reflection matrix
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);

        // Extract reflection portion
        final int addH = bth / itemCount;
        // addH = bth / itemCount, so itemCount must be positive. With bth 500 and itemCount 6, the
        // bottom 83 rows starting at y = 415 are taken and flipped vertically.
        Bitmap reflectionBitmap = Bitmap.createBitmap(originalBitmap, 0, addH * (itemCount - 1), btw, addH, matrix, false);

        // Create final bitmap with space for reflection
        Bitmap finalBitmap = Bitmap.createBitmap(btw, bth + addH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // Draw separation line
        Paint paint = new Paint();
        // A Paint with default settings draws an opaque black one-pixel line between artwork and
        // reflection.
        canvas.drawRect(0, bth, btw, bth + 1, paint);
        canvas.drawBitmap(reflectionBitmap, 0, bth + 1, null);

        // Apply gradient to reflection
        Paint defaultPaint = new Paint();
        // The gradient runs from full artwork height downwards, alpha 0xA5 fading to 0.
        defaultPaint.setShader(new LinearGradient(0, originalBitmap.getHeight(), 0, 1 + finalBitmap.getHeight(),
                0xA5FFFFFF, 0x00FFFFFF, Shader.TileMode.MIRROR));
        // DST_IN keeps the pixels already drawn and scales their alpha by the gradient, so only
        // the reflection below bth fades; the artwork above is not in the rect.
        defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        canvas.drawRect(0, bth, btw, finalBitmap.getHeight() + 1, defaultPaint);
        
        return finalBitmap;
    }

    /**
     * Creates artwork bitmap with tilt effect and reflection
     */
    public static Bitmap makeArtworkBitmap(Bitmap originalBitmap, int imageWidth, int imageHeight) {
        if (originalBitmap == null) {
            return null;
        }
        
        final int itemCount = 6;
        Bitmap finalBitmap = originalBitmap;

        // Process non-square bitmaps
        int bitmapWidth = originalBitmap.getWidth();
        int bitmapHeight = originalBitmap.getHeight();
        
        if (bitmapWidth != bitmapHeight) {
            int targetHW = (bitmapWidth > bitmapHeight) ? bitmapWidth : bitmapHeight;
            // The new RGB_565 bitmap starts zero-filled, so the uncovered bands stay black. The
            // image is centred: a 400x300 source lands in rows 50 to 349 of a 400x400 square.
            Bitmap targetBitmap = Bitmap.createBitmap(targetHW, targetHW, Bitmap.Config.RGB_565);
            
            // Handle horizontal rectangle
            if (bitmapWidth > bitmapHeight) {
                for (int baseTargetW = 0; baseTargetW < bitmapWidth; ++baseTargetW) {
                    // Each pixel is copied by getPixel/setPixel, so cost grows with the full
                    // source area.
                    int baseH = (bitmapWidth - bitmapHeight) / 2;
                    for (int i = baseH; i < (bitmapHeight + baseH); ++i) {
                        int color = originalBitmap.getPixel(baseTargetW, i - baseH);
                        targetBitmap.setPixel(baseTargetW, i, color);
                    }
                }
            } else {
                // Handle vertical rectangle
                int baseW = (bitmapHeight - bitmapWidth) / 2;
                for (int j = baseW; j < (bitmapWidth + baseW); ++j) {
                    for (int k = 0; k < bitmapHeight; ++k) {
                        int color = originalBitmap.getPixel(j - baseW, k);
                        targetBitmap.setPixel(j, k, color);
                    }
                }
            }

            // Process artwork, create effects and crop
            finalBitmap = createReflection(scaleArtwork(targetBitmap, imageWidth, imageHeight), itemCount);
            finalBitmap = tiltAndCrop(finalBitmap, itemCount, imageWidth);
        } else {
            // Handle square bitmap
            finalBitmap = createReflection(scaleArtwork(originalBitmap, imageWidth, imageHeight), itemCount);
            finalBitmap = tiltAndCrop(finalBitmap, itemCount, imageWidth);
        }
        
        return finalBitmap;
    }

    /**
     * Disables touch events for all touchable views in a ViewGroup recursively
     */
    public static void disableTouchRecursive(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        
        final int viewChildCount = viewGroup.getChildCount();

        for (int childIndex = 0; childIndex < viewChildCount; childIndex++) {
            View view = viewGroup.getChildAt(childIndex);
            
            // This replaces any touch listener the child already had. The group passed in gets no
            // listener, only its descendants do.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // Consume all touch events
                }
            });
            
            if (view instanceof ViewGroup) {
                disableTouchRecursive((ViewGroup) view);
            }
        }
    }

    /**
     * Converts dp to pixels
     */
    public static int dpToPx(Context context, int dp) {
        // For example, density 1.5 turns 10 dp into 15 px, rounded to the nearest pixel.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Gets artwork bitmap, falling back to the default artwork
     * 
     * @param context Application context
     * @param songid Song ID
     * @param albumid Album ID
     * @return Bitmap of the artwork, or the default artwork if none found
     */
    public static Bitmap getArtworkOrDefault(Context context, long songid, long albumid) {
        // try to get album art for this song
        Bitmap bm = loadArtwork(context, songid, albumid, true);
        // loadArtwork may already return the default, but several of its paths return null, so the
        // default is applied again here.
        if (bm == null) {
            bm = getDefaultArtwork(context);
        }
        return bm;
    }

    /**
     * Loads artwork from MediaStore or file system
     * 
     * @param context Application context
     * @param songId Song ID
     * @param albumId Album ID
     * @param allowDefault Whether to return default artwork if none found
     * @return Bitmap of the artwork, or null if not available
     */
    public static Bitmap loadArtwork(Context context, long songId, long albumId, boolean allowDefault) {
        // A negative album id means no album. Only the per-song artwork URI is tried, and only
        // when the song id is non-negative.
        if (albumId < 0) {
            if (songId >= 0) {
                Bitmap bm = loadArtworkFromMedia(context, songId, -1);
                if (bm != null) {
                    return bm;
                }
            }
            if (allowDefault) {
                return getDefaultArtwork(context);
            }
            return null;
        }
        
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
        
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                // A stream that decodes to null is returned as null here, without the default.
                return BitmapFactory.decodeStream(in, null, streamOptions);
            } catch (FileNotFoundException ex) {
                // Try getting image from MediaStore
                Bitmap bm = loadArtworkFromMedia(context, songId, albumId);
                // The fallback only runs when the album art URI has no file; other exceptions
                // return null even when allowDefault is set.
                if (bm != null) {
                    // getConfig() returns null for configs the platform cannot name, so the bitmap
                    // is copied into RGB_565. If that copy fails, the default is used only when
                    // allowDefault is set.
                    if (bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                        if (bm == null && allowDefault) {
                            return getDefaultArtwork(context);
                        }
                    }
                } else if (allowDefault) {
                    bm = getDefaultArtwork(context);
                }
                return bm;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // The stream is closed on every path, and close failures are ignored.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    /**
     * Decodes artwork through a file descriptor opened on the song's or album's artwork URI
     * 
     * @param context Application context
     * @param id Song ID
     * @param albumid Album ID
     * @return Bitmap of the artwork, or null if not available
     */
    private static Bitmap loadArtworkFromMedia(Context context, long id, long albumid) {
        Bitmap bitmap = null;
        
        // At least one id must be non-negative. The album id takes precedence when both are given.
        if (albumid < 0 && id < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        
        ParcelFileDescriptor pfd;
        
        try {
            if (albumid < 0) {
                // Build the artwork Uri from the song's MediaStore Uri
                Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id + "/" + "albumart");
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null)
                    return null;
                
                FileDescriptor fd = pfd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            } else {
                Uri uri = ContentUris.withAppendedId(albumArtUri, albumid);
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null)
                    return null;
                
                FileDescriptor fd = pfd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (IllegalStateException ex) {
            Log.d("Utils", "ex: " + ex.toString());
        } catch (IOException ex) {
            Log.d("Utils", "ex: " + ex.toString());
        }
        
        return bitmap;
    }

    /**
     * Gets the default artwork bitmap
     * 
     * @param context Application context
     * @return Default artwork bitmap
     */
    public static Bitmap getDefaultArtwork(Context context) {
        // The default artwork is decoded once and cached in a static field. A null context matters
        // only before the first decode. A failed decode leaves the field null, so the next call
        // tries again.
        if (defaultArtwork == null) {
            if (context == null) {
                return null;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Unlike streamOptions' RGB_565, this keeps full ARGB_8888 quality for the shared
            // default.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            defaultArtwork = BitmapFactory.decodeStream(
                context.getResources().openRawResource(
                    R.drawable.dp_02_artwork_300), null, opts);
        }
        return defaultArtwork;
    }

    /**
     * Extracts filename without extension from file path
     */
    public static String getFileNameWithoutExtension(final String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        
        // A slash at index 0 does not count: "/a.mp3" gives "". "music/song.mp3" gives "song".
        // Names with no dot, or a leading dot such as ".x", also give "".
        int slashindex = filePath.lastIndexOf("/");
        if (slashindex > 0) {
            String fileName = filePath.substring(slashindex + 1);
            int fileExIndex = fileName.lastIndexOf(".");
            if (fileExIndex > 0) {
                return fileName.substring(0, fileExIndex);
            }
        }
        return "";
    }

    /**
     * Extracts parent folder name from file path
     */
    public static String getParentFolderName(final String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        
        // "/sdcard/Music/a.mp3" gives "Music", while "/Music/a.mp3" gives "" because the remaining
        // slash is at index 0.
        int slashindex = filePath.lastIndexOf("/");
        if (slashindex > 0) {
            String onlyPath = filePath.substring(0, slashindex);
            slashindex = onlyPath.lastIndexOf("/");
            if (slashindex > 0) {
                return onlyPath.substring(slashindex + 1);
            } 
        }
        return "";
    }

    /**
     * Handles tab navigation between activities
     * 
     * @param activity Current activity
     * @param view Clicked view representing the tab
     */
    static void navigateToTab(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        
        int targetId = view.getId();
        
        // Skip if we're already on the target tab
        if (MusicUtils.currentTabId == targetId) {
            return;
        }
        
        // Determine target intent based on selected tab
        Intent targetIntent = null;

        switch (targetId) {
            case R.id.launcher:
                launchDriverPass(activity, false);
                return;

            case R.id.albumtab:
                targetIntent = new Intent(activity.getApplicationContext(), AlbumsList.class);
                break;

            case R.id.artisttab:
                targetIntent = new Intent(activity.getApplicationContext(), ArtistsList.class);
                break;

            case R.id.playingtab:
                targetIntent = new Intent(activity.getApplicationContext(), Playback.class);
                break;

            case R.id.tunetab:
                targetIntent = new Intent(activity.getApplicationContext(), AllSongsList.class);
                break;
        }

        // Handle navigation between different activity contexts
        if (targetIntent != null) {
            // Manage activity lifecycle when switching between main activities
            if (MusicUtils.currentTabId == R.id.playingtab || MusicUtils.currentTabId == R.id.song_title) {
                // Coming from playback activity
                if (MusicUtils.currentTabId == R.id.playingtab) {
                    if (MusicUtils.playingActivity != null && !MusicUtils.playingActivity.isFinishing()) {
                        MusicUtils.playingActivity.finish();
                        MusicUtils.playingActivity = null;
                    }
                    activity.startActivity(targetIntent);
                } 
                else if (targetId == R.id.playingtab) {
                    if (Playback.instance == null) {
                        activity.startActivity(targetIntent);
                    }
                } else {
                    if (MusicUtils.playingActivity != null && !MusicUtils.playingActivity.isFinishing()) {
                        MusicUtils.playingActivity.finish();
                        MusicUtils.playingActivity = null;
                    }
                    if (Playback.instance != null && !Playback.instance.isFinishing()) {
                        Playback.instance.finish();
                        Playback.instance = null;
                    }
                    activity.startActivity(targetIntent);
                }
                activity.finish();
            } 
            else {
                // Coming from list activities
                if (Playback.instance != null && !Playback.instance.isFinishing()) {
                    Playback.instance.finish();
                    Playback.instance = null;
                }
                activity.startActivity(targetIntent);
                
                // Only finish current activity if not targeting playback
                if (targetId != R.id.playingtab) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Queries content resolver with specified projection, selection, and limits
     * 
     * @param context Application context
     * @param uri Content URI to query
     * @param projection Columns to return
     * @param selection Selection clause
     * @param selectionArgs Selection arguments
     * @param sortOrder Sort order
     * @return Cursor with query results, or null on error
     */
    public static Cursor queryContent(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryContentWithLimit(context, uri, projection, selection, selectionArgs, sortOrder, -1, false);
    }

    /**
     * Enhanced content query with limit and offset support
     * 
     * @param context Application context
     * @param uri Content URI to query
     * @param projection Columns to return
     * @param selection Selection clause
     * @param selectionArgs Selection arguments
     * @param sortOrder Sort order
     * @param startIndex Starting position (offset)
     * @param useDistinct Whether to return distinct results
     * @return Cursor with query results, or null on error
     */
    public static Cursor queryContentWithLimit(Context context, Uri uri, String[] projection,
                                               String selection, String[] selectionArgs,
                                               String sortOrder, int startIndex, boolean useDistinct) {
        try {
            ContentResolver cr = context.getContentResolver();
            
            if (cr != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bundle queryArgs = new Bundle();
                    
                    // Add selection criteria
                    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                    
                    // Handle pagination if requested
                    if (startIndex >= 0) {
                        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, startIndex);
                        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 100); // Fixed page size
                    }
                    
                    // Handle distinct query
                    if (useDistinct) {
                        // Distinct results are produced by grouping on every projected column.
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS, projection);
                    }
                    
                    return cr.query(uri, projection, queryArgs, null);
                } else {
                    // Legacy approach for older Android versions
                    if (startIndex >= 0) {
                        // Older releases get paging as a "limit" query parameter of the form
                        // "offset, 100", e.g. "200, 100".
                        uri = uri.buildUpon().appendQueryParameter("limit", startIndex + ", 100").build();
                    }
                    if (useDistinct) {
                        uri = uri.buildUpon().appendQueryParameter("distinct", "true").build();
                    }
                    return cr.query(uri, projection, selection, selectionArgs, sortOrder);
                }
            }
            return null;
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * Scales artwork bitmap to appropriate size based on resolution and output state
     * 
     * @param bitmap Original artwork bitmap
     * @param imageWidth Width of the target image
     * @param imageHeight Height of the target image
     * @return Scaled bitmap
     */
    private static Bitmap scaleArtwork(Bitmap bitmap, int imageWidth, int imageHeight) {
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        float scaleW, scaleH, scale;
        
        // Calculate appropriate scaling factors based on resolution
        if ((imageWidth > 1500 && (!outputEnabled || outputState != OutputState.OUTPUT)) || 
            (imageWidth > 1000 && outputEnabled && (outputState == OutputState.OUTPUT))) {
            
            // The width and height ratios swap with output state. Without output, width 1920 and
            // height 1080 give scaleW = 500 * 1080 / (orgW * 720) = 750 / orgW, so a 500-square
            // image scales by 1.5.
            if (!outputEnabled || outputState != OutputState.OUTPUT) {
                scaleW = (artWidth * imageHeight) / (float)(orgWidth * 720);
                scaleH = (artHeight * imageWidth) / (float)(orgHeight * 1280);
            } else {
                scaleW = (artWidth * imageHeight) / (float)(orgWidth * 1280);
                scaleH = (artHeight * imageWidth) / (float)(orgHeight * 720);
            }
            // The smaller factor wins so both edges fit while the aspect ratio is kept.
            scale = (scaleW < scaleH) ? scaleW : scaleH;
        } else {
            // Below the thresholds the image fits a plain artWidth x artHeight box: a 1000x800
            // source scales by 0.5.
            scaleW = (float)artWidth / orgWidth;
            scaleH = (float)artHeight / orgHeight;
            scale = (scaleW < scaleH) ? scaleW : scaleH;
        }
        
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        
        return Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, m, true);
    }

    /**
     * Recursively blocks touch events for all views in a ViewGroup
     */
    public static void blockTouchRecursive(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        
        final int viewChildCount = viewGroup.getChildCount();
        
        for (int childIndex = 0; childIndex < viewChildCount; childIndex++) {
            View view = viewGroup.getChildAt(childIndex);
            
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the tool type of the first pointer is checked. Events of unknown tool
                    // type are consumed while output is disabled; all others pass through.
                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN
                            && !MusicUtils.outputEnabled) {
                        return true; // Consume unknown touch events
                    }
                    return false;
                }
            });
            
            if (view instanceof ViewGroup) {
                blockTouchRecursive((ViewGroup) view);
            }
        }
    }

    /**
     * Shows error dialog when playback cannot be started
     * 
     * @param context Application context
     * @return The created dialog
     */
    public static AppDialog showPlaybackError(final Context context, final MusicPlayerService mService) {
        AppDialog cannotPlayMusicDialog = new AppDialog(context);
        cannotPlayMusicDialog.setMessage(context.getString(R.string.error_cannot_play_msg));
        cannotPlayMusicDialog.setCancelable(false);
        cannotPlayMusicDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.error_cannot_play_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        cannotPlayMusicDialog.show();
        return cannotPlayMusicDialog;
    }

    /**
     * Launches DriverPass application or shows installation dialog if not available
     * 
     * @param activity Calling activity
     * @param finishcurrentActivity Whether the calling activity should be finished afterwards
     */
    public static void launchDriverPass(final Activity activity, final boolean finishcurrentActivity) {
        // Check if DriverPass is installed
        PackageManager pm = activity.getPackageManager();
        String packageName = "com.zennolor.asc.cse.lch.drivepass";
        boolean packageInstalled = DppPackageChecker.isInstalled(pm, packageName);
        
        if (packageInstalled) {
            // Launch DriverPass
            Intent hmiIntent = new Intent();
            hmiIntent.setAction(Intent.ACTION_MAIN);
            hmiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            hmiIntent.setClassName("com.zennolor.asc.cse.lch.drivepass", "com.zennolor.asc.cse.lch.drivepass.UserPolicyActivity");
            hmiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            // Add extras for DriverPass
            hmiIntent.putExtra("com.zennolor.asc.cse.lch.dppclient.DppClientConstants.EXTRA_START_FROM_DP_FAMILY", true);
            hmiIntent.putExtra("com.zennolor.asc.cse.lch.dppclient.DppClientConstants.EXTRA_VIDEO_OUTPUT_STATE_FROM_DP_FAMILY", (outputState.name()));
            
            activity.startActivity(hmiIntent);
            // Flags are reset before finishing so a later launch is not blocked by stale state.
            if (finishcurrentActivity) {
                driverPassStarted = driverPassShowing = false;
                activity.finish();
            }
        } else {
            // Show installation dialog
            AlertDialog installDppApp = new AlertDialog.Builder(activity).create();

            installDppApp.setMessage(activity.getString(R.string.error_driverpass_not_install_header) + "\n"
                                    + activity.getString(R.string.error_driverpass_not_install_msg));
            // Not cancelable, so the dialog closes only through one of its two buttons, and both
            // reset the flags when finishing.
            installDppApp.setCancelable(false);
            installDppApp.setButton(AlertDialog.BUTTON_POSITIVE,
                                   activity.getString(R.string.error_driverpass_not_install_ok_btn),
                                   new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, 
                                      Uri.parse("market://details?id=com.zennolor.asc.cse.lch.drivepass")));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "Google Play is not installed", Toast.LENGTH_LONG).show();
                    }
                    if (finishcurrentActivity) {
                        driverPassStarted = driverPassShowing = false;
                        activity.finish();
                    }
                }
            });

            installDppApp.setButton(AlertDialog.BUTTON_NEGATIVE,
                                   activity.getString(R.string.error_driverpass_not_install_cancel_btn),
                                   new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishcurrentActivity) {
                        driverPassStarted = driverPassShowing = false;
                        activity.finish();
                    }
                }
            });

            installDppApp.setIcon(0);
            installDppApp.show();
        }
    }

    /**
     * Starts the music player service with appropriate method based on Android version
     */
    public static void startPlayerService(Context context) {
        if (ExpiryChecker.isExpired()) {
            return;
        }
        if (context != null) {
            // From O onward a background start must use startForegroundService, and the service is
            // then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, MusicPlayerService.class));
            } else {
                context.startService(new Intent(context, MusicPlayerService.class));
            }
        }
    }

    /**
     * Starts service if not already started
     */
    public static void startServiceIfNeeded(Context context) {
        if (!serviceStarted && context != null) {
            startPlayerService(context);
        }
    }

    /**
     * Formats duration in milliseconds to mm:ss or h:mm:ss format
     */
    public static String formatDuration(long timeleft) {
        // Only -1 is treated as unknown. For example, 3725000 ms gives 1:02:05 and 65000 ms gives
        // 1:05.
        if (timeleft != -1) {
            timeleft /= 1000;
            long minutes = timeleft / 60;
            long seconds = timeleft - minutes * 60;
            long hours = minutes / 60;
            
            if (hours > 0) {
                minutes = minutes - (hours * 60);
                String minutesString = (minutes < 10) ? ":0" + minutes : ":" + minutes;
                return seconds < 10 ? hours + minutesString + ":0" + seconds : hours + minutesString + ":" + seconds; 
            }
            return seconds < 10 ? minutes + ":0" + seconds : minutes + ":" + seconds;
        }
        return "-:-";
    }

    /**
     * Sets up the tab bar UI and event handlers
     * 
     * @param activity The activity containing the tab bar
     * @param currentTab The current active tab ID
     * @return true if activity is in tab mode
     */
    public static boolean setupTabBar(final Activity activity, int currentTab) {
        final TabWidget tabBar = (TabWidget) activity.findViewById(R.id.buttonbar);
        
        // Without a tab bar the activity is reported as not in tab mode. Otherwise the "withtabs"
        // extra decides, defaulting to false.
        if (tabBar == null) {
            return false;
        }
        
        boolean inTabMode = false;
        
        // Check if we're in tab mode from intent extras
        Intent tabModeIntent = activity.getIntent();
        if (tabModeIntent != null) {
            inTabMode = tabModeIntent.getBooleanExtra("withtabs", false);
        }
        
        // Show tab bar
        tabBar.setVisibility(View.VISIBLE);
        
        // Process each tab button
        for (int index = (tabBar.getChildCount() - 1); index >= 0; index--) {
            final ImageButton tabButton = (ImageButton) tabBar.getChildAt(index);
            int buttonId = tabButton.getId();
            
            // Update tab selection state
            if (buttonId == currentTab) {
                tabBar.setCurrentTab(index);
                // Set highlighted icons and backgrounds based on tab ID
                switch (currentTab) {
                    case R.id.launcher:
                        tabButton.setImageResource(R.drawable.dp_02_footer_top_f);
                        tabButton.setBackgroundResource(R.drawable.dp_02_footer_btn_left_f);
                        break;
                    case R.id.albumtab:
                        tabButton.setImageResource(R.drawable.dp_02_footer_album_f);
                        tabButton.setBackgroundResource(R.drawable.dp_02_footer_btn_center_f);
                        break;
                    case R.id.artisttab:
                        tabButton.setImageResource(R.drawable.dp_02_footer_artist_f);
                        tabButton.setBackgroundResource(R.drawable.dp_02_footer_btn_center_f);
                        break;
                    case R.id.tunetab:
                        tabButton.setImageResource(R.drawable.dp_02_footer_track_f);
                        tabButton.setBackgroundResource(R.drawable.dp_02_footer_btn_center_f);
                        break;
                    case R.id.playingtab:
                        tabButton.setImageResource(R.drawable.dp_02_footer_playing_f);
                        tabButton.setBackgroundResource(R.drawable.dp_02_footer_btn_right_f);
                        break;
                }
            }
            
            // Configure tab button behavior
            tabBar.setStripEnabled(false);
            tabButton.setTag(index);
            
            // Set up focus listener
            tabButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus navigates just like a click. Repeat navigation is avoided
                    // because navigateToTab ignores the current tab.
                    if (hasFocus) {
                        for (int index = 0; index < tabBar.getTabCount(); index++) {
                            if (tabBar.getChildTabViewAt(index) == view) {
                                tabBar.setCurrentTab(index);
                                navigateToTab((Activity) tabBar.getContext(), view);
                                break;
                            }
                        }
                    }
                }
            });
            
            // Set up click listener
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToTab((Activity) tabBar.getContext(), view);
                }
            });
        }
        
        return inTabMode;
    }

    /**
     * Adds ellipsis to TextView when text is too long
     * 
     * @param textView TextView to process
     */
    public static void addEllipsis(final TextView textView) {
        if (textView == null) {
            return;
        }
        
        // The layout is null until measured, so the check waits for the first global layout.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {
                            // The listener removes itself first so the relayout triggered by
                            // setText does not run it again.
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Only the first line is checked. Its ellipsised text is replaced by
                            // the visible part plus "...". A null layout is caught below.
                            int ellipsisStart = textView.getLayout().getEllipsisStart(0);
                            if (ellipsisStart > 0) {
                                String newTitle = textView.getText().subSequence(0, ellipsisStart) + "...";
                                textView.setText(newTitle);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }
}
