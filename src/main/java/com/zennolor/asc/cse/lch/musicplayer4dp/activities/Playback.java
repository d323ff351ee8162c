/*
 * Runs the now-playing screen: it binds to MusicPlayerService in onResume and unbinds in onPause,
 * and each connection refreshes the views through updateUi. updateUi copies the service's current
 * song fields into this activity, starts an ArtworkLoadTask on a cache miss, and restarts two
 * Handler loops: one moves the seek bar and time text, the other scrolls long titles. A broadcast
 * receiver reacts to car connection, driving, error and notification actions. While driving, it
 * hides the main view behind a "cannot display" view and defers dialogs until driving stops.
 * Static flags carry dialog and overlay state from onPause into the next onCreate.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.util.LruCache;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.SongTextView;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.dpp.DppPackageChecker;
import app.music.AppDialog;
import app.music.AppState;
import app.music.Constants;
import app.music.ExpiryChecker;
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

public class Playback extends BaseActivity {

	/**
	 * Points at the latest created screen. It is set at the end of onCreate and cleared in
	 * onDestroy. A new onCreate finishes the previous instance when that instance is not
	 * foreground and not already finishing.
	 */
	public static Playback instance;

	/**
	 * These three flags are static so they outlive the activity object. onPause writes all three,
	 * and the next onCreate reads them to bring back the no-music dialog, the error dialog or the
	 * cannot-display overlay.
	 */
	private static boolean noMusicDialogWasShowing = false;
	private static boolean errorDialogWasShowing = false;
	private static boolean cannotDisplayWasVisible = false;
	/**
	 * Stays null until onServiceConnected runs and again after a disconnect. Click handlers, seek
	 * callbacks and updateProgress all check it before use.
	 */
	private MusicPlayerService musicService;
	private ImageButton playPauseButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton listButton;
	private ImageButton repeatButton;
	private ImageButton randomButton;
	private Button returnButton;
	private TextView titleBar;
	private ImageView carIconView;
	private TextView cannotDisplayView;
    private LinearLayout mainView;
    private ImageView artBaseView;
	/**
	 * Static, so it is shared by every instance in the process and keyed as "albumId_songId".
	 * onCreate creates it once with a budget of 1/32 of max heap in kilobytes; initArtworkCache
	 * replaces it with a 1/8 budget.
	 */
	private static LruCache<String, Bitmap> artworkCache;
	private SongTextView titleTextView;
	private SongTextView artistTextView;
	private TextView durationTextView;
	private TextView remainTextView;
	private SeekBar seekBar;
	
	private TextView musicNumberView;
	
	private PlayerPreferences preferences;
	
	/**
	 * This field and the ones down to folderName are snapshots taken from the service in updateUi.
	 * The value -1 or an empty string means no song has been read yet.
	 */
	private long songId = -1;
	private String songTitle = "";
	private String positionText = "";
	private String albumName = "";
	private long albumId = -1;
	private String artistLabel = "";
	private long trackDuration = -1;
	private String folderName = "";
	private ImageView artworkView;
	private ArtworkLoadTask artworkLoader = null;
	/**
	 * Holds -1 when no seek is pending. While the user drags, it holds the target in milliseconds,
	 * and updateProgress shows that value instead of the real position.
	 */
	private long seekTargetMs = -1;
	/**
	 * True between onStartTrackingTouch and a successful onStopTrackingTouch. It suppresses the
	 * immediate progress refresh in onProgressChanged.
	 */
	private boolean seeking = false;
	/**
	 * Time of the last accepted seek-bar event, used to drop events that arrive within 50 ms of
	 * it.
	 */
	private long lastSeekEventTime;
	/**
	 * Mirrors the play/pause icon: true shows the play icon. It is recomputed from the service in
	 * updateUi and flipped locally by the notification and start-playing broadcasts.
	 */
	private boolean paused = false;
	private LinearLayout playbackLayout;
	/**
	 * This field and the next four describe the list the user came from. They are read from the
	 * launching Intent or from AppState, passed on to the song list screens and saved by
	 * savePlaybackState.
	 */
	private long albumIdExtra = -1;
	private String artistNameExtra = "";
	private boolean albumArtistExtra = false;
	private boolean albumArtistNullExtra = false;
	private boolean usedArtistNameExtra = false;
	private boolean fromAllSongs = false;
	private boolean fromStart = false;
	
	private AlertDialog noMusicDialog = null;
	private AppDialog errorDialog = null;
	
	/**
	 * Cleared in onPause. It is set again in onDestroy and just before each forced orientation
	 * change. The next onCreate reads it to decide whether the previous instance should be
	 * finished.
	 */
	public boolean foreground = true;

	/**
	 * The last time string written to durationTextView, kept so the text is only set again when it
	 * changes.
	 */
	CharSequence lastTimeText;

	/**
	 * Track length in milliseconds, refreshed from the service on every progress tick and on each
	 * accepted seek event.
	 */
	int durationMs;
	
	/**
	 * Set when a dialog had to be hidden or skipped because the car was driving. The driving.stop
	 * branch of the receiver reads it, shows the dialog and then clears it.
	 */
	private boolean noMusicDialogPendingRestore = false;
	private boolean errorDialogPendingRestore = false;

	/**
	 * Created on the first checkServiceVersion call and reused afterwards, so the update dialog is
	 * never built twice.
	 */
	private Dialog versionUpdateDialog = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			musicService = ((MusicPlayerService.LocalBinder) iBinder).getService();
			// lastPlayOk is false when the service's last play attempt failed. The error dialog is
			// shown at once, or it is deferred behind the cannot-display view while driving.
			if (musicService != null && !musicService.lastPlayOk ) {     // 再生状態が不正で復帰した場合
				updateUi();
				if(MusicUtils.driving){
					if (cannotDisplayView != null && mainView != null && artBaseView != null) {
						cannotDisplayView.setVisibility(View.VISIBLE);
						mainView.setVisibility(View.INVISIBLE);
						artBaseView.setVisibility(View.INVISIBLE);
						errorDialogPendingRestore = true;
					}
				} else {
				    // Any error dialog already showing is dismissed first, so two error dialogs
				    // never stack.
				    if(Playback.this.errorDialog != null && Playback.this.errorDialog.isShowing()) {
				        Playback.this.errorDialog.dismiss();
				    }
				    Playback.this.errorDialog = MusicUtils.showPlaybackError(Playback.this, musicService); 	// 再生エラーメッセージダイアログの表示
				}
				// The flag is reset so that the next bind does not report the same failure again.
				musicService.lastPlayOk = true;
			}
			// Runs on every connection, failed or not, so the views and both loops start from the
			// service's current state.
			updateUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			musicService = null;
		}
	};

	/**
	 * Each action is tested by its own if, not else-if. Because the action strings differ, exactly
	 * one branch runs per broadcast. The receiver is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction() != null) {
				// Rebuilding the cache throws away all cached artwork, so covers are loaded again
				// for the refreshed data.
				if (intent.getAction().equals("ui.need.update") || intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated")) {
	                initArtworkCache();
					updateUi();
				}
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")) {
					// Landscape is forced only when output is active and the screen is currently
					// portrait. foreground is set first because the orientation change recreates
					// the activity.
					if(MusicUtils.outputState == OutputState.OUTPUT){
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							Playback.this.foreground = true;
							Playback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
					carIconView.setImageResource(R.drawable.dp_02_head_connect_on);
					// Required service version 18. The dialog appears only if the service app is
					// installed and the update dialog is not already showing.
					checkServiceVersion(18);
					onUserActivity();
				}
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")) {
					// When the car disconnects, the screen goes back to portrait, the normal seek
					// thumb is restored and the dim timer stops.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						Playback.this.foreground = true;
						Playback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					carIconView.setImageResource(R.drawable.dp_02_head_connect_off);
					seekBar.setThumb(getResources().getDrawable(R.drawable.dp_02_player_dot));
					stopDimTimer();
				}
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")) {
					if (!MusicUtils.ignoreNaviEvents) {
						try {
							// Back is forwarded only while no error dialog is visible, so the
							// dialog must be answered first. Exceptions from onBackPressed are
							// caught and printed.
							if(Playback.this.errorDialog == null || (Playback.this.errorDialog != null && !Playback.this.errorDialog.isShowing())) {
								Playback.this.onBackPressed();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress")) {
					//  playback画面ではサポートしていない
				}   
				// On driving start, the seek thumb switches to the driving variant. Visible
				// dialogs are dismissed, their pending-restore flags are set and the
				// cannot-display overlay is shown.
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start")) {
					if (titleTextView != null) {
						updateUi();
					}
					seekBar.setThumb(getResources().getDrawable(R.drawable.dp_02_player_dot_d));
					// 走行中はダイアログを閉じて表示不可画面を出し、停車時に再表示する
					if( noMusicDialog != null && noMusicDialog.isShowing()) {
					    noMusicDialogPendingRestore = true;
					    noMusicDialog.dismiss();
						cannotDisplayView.setVisibility(View.VISIBLE);
						mainView.setVisibility(View.INVISIBLE);
						artBaseView.setVisibility(View.INVISIBLE);
					}
					if (errorDialog != null && errorDialog.isShowing()) {
					    errorDialog.dismiss();
						errorDialogPendingRestore = true;
						cannotDisplayView.setVisibility(View.VISIBLE);
						mainView.setVisibility(View.INVISIBLE);
						artBaseView.setVisibility(View.INVISIBLE);
					}
				}
				
				// On driving stop, the marquee restarts at once. Dialogs are restored only if the
				// overlay is still visible; each restored dialog's pending flag is then cleared so
				// it appears once.
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
					seekBar.setThumb(getResources().getDrawable(R.drawable.dp_02_player_dot));
					scheduleScrollUpdate(0);
					if (cannotDisplayView.getVisibility() == View.VISIBLE) {
						cannotDisplayView.setVisibility(View.INVISIBLE);
						mainView.setVisibility(View.VISIBLE);
						artBaseView.setVisibility(View.VISIBLE);
						if (Playback.this.errorDialog != null  && Playback.this.errorDialog.isShowing()) {
						    Playback.this.errorDialog.dismiss();
						}
						if (Playback.this.errorDialogPendingRestore) {
						    Playback.this.errorDialog = MusicUtils.showPlaybackError(Playback.this, musicService); 	// 再生エラーメッセージダイアログの表示
							errorDialogPendingRestore = false;
						}
						if (Playback.this.noMusicDialogPendingRestore) {
						    Playback.this.showNoMusicDialog();
							Playback.this.noMusicDialogPendingRestore = false;
						}
					}
				}
				// The UI is refreshed before the error dialog is shown. When ignoreNaviEvents is
				// set, this branch neither shows the dialog nor resets lastPlayOk.
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror")) {
					updateUi();
					if(Playback.this.errorDialog != null && Playback.this.errorDialog.isShowing()) {
					    Playback.this.errorDialog.dismiss();
					}
					if (!MusicUtils.ignoreNaviEvents) {
					    if(MusicUtils.driving) {
							cannotDisplayView.setVisibility(View.VISIBLE);
							mainView.setVisibility(View.INVISIBLE);
							artBaseView.setVisibility(View.INVISIBLE);
							Log.v("Playback", "set isPlayErr to true");
							Playback.this.errorDialogPendingRestore = true;
						} else {
						    Playback.this.errorDialog = MusicUtils.showPlaybackError(Playback.this, musicService);
						}
					    if(musicService != null) {
					        musicService.lastPlayOk = true;
					    }
					}
				}
				// The icon is flipped from the local paused flag without asking the service. It
				// stays in step only while paused matches the real playing state.
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.notification.control")) {
					// 一時停止・再生ボタンの変更
					if (paused) {
					    Playback.this.paused = false;
						playPauseButton.setImageResource(R.drawable.dp_02_player_control_stop);
					} else {
					    Playback.this.paused = true;
						playPauseButton.setImageResource(R.drawable.dp_02_player_control_play);
					}
				}
				
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher")) {
		            MusicUtils.launchDriverPass(Playback.this, false);
		        }
				
				// The service reports that playback started, so the icon switches to the stop
				// image and paused becomes false.
				if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.start.playing")) {
					// 一時停止・再生ボタンの変更
					playPauseButton.setImageResource(R.drawable.dp_02_player_control_stop);
					paused = false;
				}
			}
		}
	};

	/**
	 * Progress loop on message 1. Each tick calls updateProgress and schedules the next tick with
	 * the delay it returns. onDestroy removes the pending message to end the loop.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				long delay = updateProgress();
				scheduleProgressUpdate(delay);
			}
		}
	};

	private final Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Marquee loop. The value from stepMarquee becomes the next delay, and zero or less
			// ends the loop.
			if (msg.what == 100) {
				int delay = stepMarquees();
				if (delay > 0) {
					scheduleScrollUpdate(delay);
				}
			}
		}
	};

	/**
	 * The bar runs from 0 to 1000, and every position is converted to milliseconds against the
	 * track length read from the service.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user-made changes start a seek. Changes made by setProgress in updateProgress
			// have fromUser false and are ignored here.
			if (fromUser && musicService != null) {
				long now = SystemClock.elapsedRealtime();
				// 50ms以内の連続イベントは無視する
				if (now - lastSeekEventTime > 50) {
					durationMs = musicService.getDuration();
					lastSeekEventTime = now;
					// Worked example: with durationMs 240000 and progress 250, the target is
					// 240000 * 250 / 1000 = 60000 ms. The long cast keeps the product from
					// overflowing int.
					seekTargetMs = (long) durationMs * progress / 1000;
					// During a drag (seeking is true) the next progress tick shows the target.
					// Outside a drag, for example with key input, the screen is refreshed at once.
					if (!seeking) {
						updateProgress();
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// Zeroing the timestamp lets the first move of a new drag pass the 50 ms filter.
			lastSeekEventTime = 0;
			seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (musicService != null) {
				// A target of exactly 0 goes through seekToStart with the paused flag, and any
				// other target goes through seekTo. After that, seekTargetMs returns to -1 so the
				// display follows the real position again.
				if (seekTargetMs == 0) {
					musicService.seekToStart(paused);
				} else {
					musicService.seekTo(seekTargetMs);
				}
				seekTargetMs = -1;
				seeking = false;
			}
		}
	};

	/**
	 * Resets both scrolling text views to their start and drops any queued marquee step.
	 */
	private void stopSongTextAnimations() {
		if (titleTextView != null) titleTextView.resetScroll();
		if (artistTextView != null) artistTextView.resetScroll();
		if (scrollHandler != null) scrollHandler.removeMessages(100);
	}

	/*
	 * 解像度が小さい場合に、各ボタンを80%の大きさで表示させる
	 */
	private void scaleForSmallScreen() {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Either dimension equal to 480 px counts as small. Each size becomes 80 %, for example
		// 100 px becomes 80.
		if (((width == 480) || (height == 480))) {
			// Repeat, random and play/pause are sized from their bitmap's pixel size. Prev and
			// next are state-list drawables, so their intrinsic size is used.
			BitmapDrawable drawable = (BitmapDrawable) repeatButton.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			repeatButton.getLayoutParams().width = ((int) (bitmap.getWidth() * 0.8F));
			repeatButton.getLayoutParams().height = ((int) (bitmap.getHeight() * 0.8F));
			repeatButton.setScaleType(ScaleType.FIT_CENTER);
			drawable = (BitmapDrawable) randomButton.getDrawable();
			bitmap = drawable.getBitmap();
			randomButton.getLayoutParams().width = ((int) (bitmap.getWidth() * 0.8F));
			randomButton.getLayoutParams().height = ((int) (bitmap.getHeight() * 0.8F));
			randomButton.setScaleType(ScaleType.FIT_CENTER);
			drawable = (BitmapDrawable) playPauseButton.getDrawable();
			bitmap = drawable.getBitmap();
			int padding = MusicUtils.dpToPx(this, 20);
			// Example: an 100 px wide bitmap with 20 dp equal to 30 px gives 80 + 2 * 30 = 140 px.
			playPauseButton.getLayoutParams().width = ((int) (bitmap.getWidth() * 0.8F) + 2 * padding);  // サイズが変わるので余白を付け加える
			playPauseButton.getLayoutParams().height = ((int) (bitmap.getHeight() * 0.8F));
			playPauseButton.setScaleType(ScaleType.FIT_CENTER);
			StateListDrawable sd = (StateListDrawable) prevButton.getDrawable();
			prevButton.getLayoutParams().width = ((int) (sd.getIntrinsicWidth() * 0.8F));
			prevButton.getLayoutParams().height = ((int) (sd.getIntrinsicHeight() * 0.8F));
			prevButton.setScaleType(ScaleType.FIT_CENTER);
			sd = (StateListDrawable) nextButton.getDrawable();
			nextButton.getLayoutParams().width = ((int) (sd.getIntrinsicWidth() * 0.8F));
			nextButton.getLayoutParams().height = ((int) (sd.getIntrinsicHeight() * 0.8F));
			nextButton.setScaleType(ScaleType.FIT_CENTER);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.control_layout);
			// Both control rows shrink to 80 % of their layout height, for example 200 px becomes
			// 160.
			layout.getLayoutParams().height = ((int) (layout.getLayoutParams().height * 0.8F));
			layout = (RelativeLayout) findViewById(R.id.random_suffer_layout);
			layout.getLayoutParams().height = ((int) (layout.getLayoutParams().height * 0.8F));
			
			layout = (RelativeLayout) findViewById(R.id.controller_layout_parent);
			if (layout != null) {
				layout.setPadding(0, 0, 0, 0);
			}
			// Requested once at the end, so every changed layout parameter is applied in one pass.
			playbackLayout.requestLayout();
		}
	}

	/**
	 * Removing queued message 1 before sending keeps at most one progress tick pending, however
	 * often this is called.
	 */
	private void scheduleProgressUpdate(long delay) {
		Message msg = progressHandler.obtainMessage(1);
		progressHandler.removeMessages(1);
		progressHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Same pattern for marquee message 100. A delay of 0 makes scrolling resume on the next loop
	 * turn.
	 */
	private void scheduleScrollUpdate(long delay) {
		Message msg = scrollHandler.obtainMessage(100);
		scrollHandler.removeMessages(100);
		scrollHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Updates the time text and seek bar and returns the delay in milliseconds until the next
	 * tick. With no service it returns 500 and changes nothing.
	 */
	private long updateProgress() {
		if (musicService == null) return 500;
		try {
			Playback.this.durationMs = musicService.getDuration();
		} catch (Exception e) {
			// A failed duration read becomes 0, which sends the code below to the branch that
			// shows "0:00" and an empty bar.
			Playback.this.durationMs = 0;
			e.printStackTrace();
		}
		int position = musicService.getCurrentPosition();
		// A pending seek target takes priority over the player position, so the bar follows the
		// finger during a drag.
		long effectivePos = seekTargetMs >= 0 ? seekTargetMs : position;
		
		// A position past the track length moves the service on to the next song.
		if (effectivePos > durationMs) {
			musicService.playNext();
		}
		if ((effectivePos >= 0) && (durationMs > 0)) {
			String selectedTime = MusicUtils.formatDuration(effectivePos);
			if (lastTimeText != selectedTime) {
				if (durationTextView != null) {
					durationTextView.setText(selectedTime);
				}
				lastTimeText = selectedTime;
			}
			
			/*
			 * max 1000ずつでシークバーの処理
			 */
			int maxProgress = 1000;
			
			// Scales the position to the 0–1000 range. For example, 90000 ms into a 180000 ms
			// track gives 1000 * 90000 / 180000 = 500.
			int progress = (int) (maxProgress * effectivePos / durationMs);
			if (seekBar != null) {
				seekBar.setProgress(progress);
			}
			// While not playing, each tick toggles the time text between visible and invisible and
			// returns 500. This makes the time blink once a second.
			if (!musicService.isPlaying()) {
				if (durationTextView != null) {
					int visibility = durationTextView.getVisibility();
					durationTextView.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				}
				return 500;
			} else if (durationTextView != null) {
				durationTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (durationTextView != null) {
				durationTextView.setText("0:00");
			}
			if (seekBar != null) {
				seekBar.setProgress(0);
			}
		}
		// Milliseconds until the next whole second. For example, 12345 ms gives 1000 - 345 = 655.
		long remaining = 1000 - (effectivePos % 1000);
		int barWidth = seekBar != null ? seekBar.getWidth() : 0;
		if (barWidth == 0) {
			// Before layout the bar width is 0, so 320 px is used, which also avoids dividing by
			// zero below.
			barWidth = 320;
		}
		// Milliseconds per pixel of bar movement. For example, 180000 / 600 = 300. At position
		// 12900 the remaining time is 100 and 300 > 100, so 100 is returned to update the text on
		// the second boundary. Delays are never shorter than 20 ms.
		long switchPeriod = durationMs / barWidth;
		if (switchPeriod > remaining) {
			return remaining;
		}
		if (switchPeriod < 20) {
			return 20;
		}
		// Reached only when neither return above fires. A song change reported by the service then
		// refreshes the whole screen.
		if (musicService.consumeSongChange()) {
			updateUi();
		}
		return switchPeriod;
	}

	/**
	 * Detaches both images from the views when the activity is destroyed.
	 */
	private void clearArtwork() {
		artworkView.setImageDrawable(null);
		artBaseView.setImageDrawable(null);
	}
	
	/**
	 * Persists the current list context for the next start. The permission set to check is chosen
	 * by SDK level: media audio from API 33 on, storage before that.
	 */
	private void savePlaybackState() {
	    // 未許諾時は保存しない
	    if(!PermissionHelper.hasPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions)) {
	        return;
	    }

	    AppState.currentIndex = 4;
	    AppState.playbackAlbumId = albumIdExtra;
	    AppState.playbackForAlbumArtist = albumArtistExtra;
	    AppState.playbackAlbumArtistNull = albumArtistNullExtra;
	    AppState.playbackArtistNameUsed = usedArtistNameExtra;
	    AppState.playbackArtistName = artistNameExtra;
	    // A new PlayerPreferences object writes the AppState values just set into the
	    // "musicplayer-pref" file.
	    new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE)).saveAppdata();
	}
	
	/**
	 * Advances both marquees one step and returns the longer of their delays. The loop continues
	 * while either text still needs to scroll and ends when both return zero or less.
	 */
	private int stepMarquees() {
		int titleDelay = titleTextView.stepMarquee();
		int artistDelay = artistTextView.stepMarquee();
		titleTextView.invalidate();
		artistTextView.invalidate();
		return Math.max(titleDelay, artistDelay);
	}

	/**
	 * Any earlier copy is dismissed before a new one is built, so only one no-music dialog exists.
	 * It cannot be cancelled with back; its only button closes it.
	 */
	private void showNoMusicDialog() {
		if (noMusicDialog != null && noMusicDialog.isShowing()) {
			noMusicDialog.dismiss();
		}
		noMusicDialog = new AlertDialog.Builder(this).create();
		noMusicDialog.setMessage(getString(R.string.msg_no_music_data));
		noMusicDialog.setCancelable(false);
		noMusicDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_no_music), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noMusicDialog.show();
	}

	/**
	 * サービスアプリのバージョンアップ通知ダイアログを表示する
	 * @param versionCode 必須バージョン
	 * @return 表示したらtrue
	 */
	private boolean checkServiceVersion(int versionCode) {
		boolean result;
		int serviceVersionCode;
		Logger.info("Playback", "showServiceVersionUpDialog");

		// サービスアプリ未インストールの場合、非表示
		boolean isInstalled = DppPackageChecker.isServiceInstalled(getPackageManager());
		Logger.info("Playback", "isInstalledServiceApp = " + isInstalled);
		if (!isInstalled) {
			return false;
		}

		// Built once and kept. Later calls only check isShowing and call show on the same object.
		if (versionUpdateDialog == null) {
			versionUpdateDialog = DialogHelper.showUpdateDialog(this);
		}

		// ダイアログを重ねて表示しない
		result = versionUpdateDialog.isShowing();
		Logger.info("Playback", "isShowingServiceVersionUpDialog = " + result);
		if (result) {
			return false;
		}

		serviceVersionCode = DppPackageChecker.getVersionCode(getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
		Logger.info("Playback", "serviceVersionCode = " + serviceVersionCode);
		// The dialog is shown when the installed service version code is below the required one or
		// when the isServiceNewerThan24 check fails. For example, with 18 required and 17
		// installed, it is shown. onResume passes 1, so there only the second check matters in
		// practice.
		if ((serviceVersionCode < versionCode) || !DppPackageChecker.isServiceNewerThan24(this.getApplicationContext())) {
			versionUpdateDialog.show();
			result = true;
		} else {
			result = false;
		}

		return result;
	}
	/**
	 * Inserts only when the key is absent, so an existing bitmap for that song is kept. Does
	 * nothing while the cache is null.
	 */
	public void putArtworkToCache(String key, Bitmap artworkBitmap) {
	    if (getArtworkFromCache(key) == null) {
	        if (artworkCache != null) {
	            artworkCache.put(key, artworkBitmap);
	        }
	    }
	}
	
	/**
	 * Replaces the shared cache with an empty one. Example: 256 MB of max heap is 262144 KB, which
	 * gives a budget of 32768 KB.
	 */
	public void initArtworkCache() {
	    if (artworkCache != null) {
	         artworkCache = null;
	     }
	    int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
	    int maxLRUCache = maxMem / 8;
	     artworkCache = new LruCache<String, Bitmap>(maxLRUCache) {
	         @Override
	         protected int sizeOf(String key, Bitmap value) {
	             // The cache size will be measured in kilobytes rather than
	             // number of items.

	             return value.getByteCount() / 1024;
	         }
	     };
	}
	
	/**
	 * Returns null both on a miss and when no cache exists.
	 */
	public Bitmap getArtworkFromCache(String key) {
	    if (artworkCache != null) {
	        return artworkCache.get(key);
	    }
	    return null;
	}
	/**
	 * Pulls the current state from the service and redraws the screen, then restarts the progress
	 * loop. Without a bound service it only logs an error.
	 */
	protected void updateUi() {
		if (musicService != null) {
			if (!musicService.initDone) Toast.makeText(this, "Loading data ...", Toast.LENGTH_LONG).show();
			
			// startIfNeeded reports whether a song is available. The no-music dialog is shown only
			// when there is none and the service reports it is ready; while driving, the dialog is
			// deferred behind the overlay.
			boolean isSongAvailable = musicService.startIfNeeded();
			if (!isSongAvailable && musicService.serviceReady) {
                if(!MusicUtils.driving) {
                    showNoMusicDialog();
                } else {
                    noMusicDialogPendingRestore = true;
					if(cannotDisplayView != null) {
						cannotDisplayView.setVisibility(View.VISIBLE);
						mainView.setVisibility(View.INVISIBLE);
						artBaseView.setVisibility(View.INVISIBLE);
					}
                }
            }
			songId = musicService.currentSongId;
			songTitle = musicService.currentTitle;
			positionText = musicService.currentPosInAlbum;
			albumName = musicService.currentAlbum;
			albumId = musicService.currentAlbumId;
			artistLabel = musicService.currentArtist;
			trackDuration = musicService.currentDuration;
			folderName = MusicUtils.getParentFolderName(musicService.currentSongPath);
			
			// Requires a non-empty title. The album name is used for the title bar when it has
			// one, and the song's parent folder name otherwise.
			if ((songTitle != null) && !songTitle.isEmpty() && titleBar != null) {
				if (!albumName.isEmpty() && titleBar != null) {
					titleBar.setText(albumName);
				} else if (titleBar != null) {
					titleBar.setText(folderName);
				}
				MusicUtils.addEllipsis(titleBar);
				// Scrolling is reset before the new text is set, so the marquee starts from the
				// beginning for the new song.
				MusicUtils.longestScrollDuration = 0;
				stopSongTextAnimations();
				titleTextView.setText(songTitle);
				artistTextView.setText(artistLabel);
				// The marquee loop starts after one second, and only when the title or artist text
				// does not fit.
				if (titleTextView.isOverflowing() || artistTextView.isOverflowing()) {
					scheduleScrollUpdate(1000);
				}
				musicNumberView.setText(positionText);
				remainTextView.setText(MusicUtils.formatDuration(trackDuration));
				// On a cache hit the bitmap is shown at once. On a miss, any older load task is
				// cancelled so a slower previous load cannot replace the new cover. A new task is
				// then started with the same "albumId_songId" key.
				if ((songId != -1) && (albumId != -1)) {
				    Bitmap albumArt = getArtworkFromCache(albumId + "_" + songId);
				    if (albumArt != null && artworkView != null) {
				        Log.v("Playback", "set artwork from cache");
				        artworkView.setImageBitmap(albumArt);
				        artworkView.setVisibility(View.VISIBLE);
				    } else {
				        if (artworkLoader != null) {
				            artworkLoader.cancel(true);
				        }
				        artworkLoader = new ArtworkLoadTask(String.valueOf(songId), String.valueOf(albumId));
				        artworkLoader.execute();
				    }
				}
			} else if (titleBar != null) {
				titleBar.setText("");
				titleTextView.setText("");
				artistTextView.setText("");
				musicNumberView.setText("");
				remainTextView.setText("");
				artworkView.setImageBitmap(null);
				artworkView.setVisibility(View.INVISIBLE);
			}
			
			// The play state is read from the service on each refresh, which corrects any local
			// flips of paused.
			paused = !musicService.isPlaying();
			if (playPauseButton != null) playPauseButton.setImageResource(paused ? R.drawable.dp_02_player_control_play : R.drawable.dp_02_player_control_stop);

			if (musicService.randomMode && randomButton != null) {
			    randomButton.setImageResource(R.drawable.dp_02_player_btn_random_on);
			}
			// Each repeat mode selects its icon. Modes other than these three leave the icon
			// unchanged.
			switch (musicService.repeatMode) {
				case REPEAT_TUNE:
					if (repeatButton != null) repeatButton.setImageResource(R.drawable.dp_02_player_btn_repeat_one);
					break;
				case REPEAT_ALBUM:
					if (repeatButton != null) repeatButton.setImageResource(R.drawable.dp_02_player_btn_repeat_all);
					break;
				case REPEAT_ALL:
					if (repeatButton != null) repeatButton.setImageResource(R.drawable.dp_02_player_btn_repeat_off);
					break;
			}
			// A delay of 0 replaces any pending tick, so progress redraws right away for the new
			// song.
			scheduleProgressUpdate(0);
		} else {
			Log.e("Playback", "ERROR: SERVICE IS NULL");
		}
	}

	/**
	 * Saves the state first. When neither the playing list nor the main activity exists and the
	 * launcher screen has not been started, the launcher is opened and this screen stays.
	 * Otherwise the launcher flags are cleared and the screen finishes.
	 */
	@Override
	public void onBackPressed() {
	    savePlaybackState();
		Log.v("Playback", "isStartAlone: " + MusicUtils.driverPassStarted);
		if (MusicUtils.playingActivity == null && MusicUtils.mainActivity == null) {
			if (!MusicUtils.driverPassStarted) {
	            MusicUtils.launchDriverPass(this, true);
	            return;
	        } else {
	            MusicUtils.driverPassShowing = false;
	            MusicUtils.driverPassStarted = false;
	        }
		}
		finish();
	}

	/**
	 * All view setup runs inside one try block, and any exception is printed. Dialog restore and
	 * instance bookkeeping after the block still run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Playback", "onCreate");
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_playback);
			// Portrait is used unless output is enabled and in the OUTPUT state, in which case
			// landscape is used. The orientation is requested only when the current one differs.
			if (!MusicUtils.outputEnabled || MusicUtils.outputState != OutputState.OUTPUT) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.foreground = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.foreground = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// Created only when no earlier instance has built the static cache. The budget is 1/32
			// of max heap in KB, for example 262144 / 32 = 8192 KB.
			if (Playback.artworkCache == null) {
			    int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
			    Log.v("Playback", "maxMem: " + maxMem);
			    int maxLRUCache = maxMem / 32;
			        Playback.artworkCache = new LruCache<String, Bitmap>(maxLRUCache) {
			            @Override
			            protected int sizeOf(String key, Bitmap value) {
			                // The cache size will be measured in kilobytes rather than
			                // number of items.
			    
			                return value.getByteCount() / 1024;
			            }
			        };
			}
			playbackLayout = (LinearLayout) findViewById(R.id.layout_playback);
			MusicUtils.blockTouchRecursive(playbackLayout);
			MusicUtils.setupTabBar(this, R.id.playingtab);

			final Intent intent = getIntent();
			if (intent != null) {
				// Coming from the all-songs list, the list context comes from extras; otherwise
				// the values saved in AppState are reused.
				fromStart = intent.getBooleanExtra("from-start", false);
				fromAllSongs = intent.getBooleanExtra("from-allsongs", false);
				if (fromAllSongs) {
					albumArtistExtra = intent.getBooleanExtra("for-album_artist", false);
					albumArtistNullExtra = intent.getBooleanExtra("is-album_artist-null", false);
					usedArtistNameExtra = intent.getBooleanExtra("is-used-artist_name", false);
					albumIdExtra = intent.getLongExtra("album-id", -1);
					artistNameExtra = intent.getStringExtra("artist-name");
				} else {
					albumArtistExtra = AppState.playbackForAlbumArtist;
					albumArtistNullExtra = AppState.playbackAlbumArtistNull;
					usedArtistNameExtra = AppState.playbackArtistNameUsed;
					albumIdExtra = AppState.playbackAlbumId;
					artistNameExtra = AppState.playbackArtistName;
				}
			}
			
			titleTextView = (SongTextView) findViewById(R.id.playback_tv_title);
			artistTextView = (SongTextView) findViewById(R.id.playback_tv_artist);
			artistTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			durationTextView = (TextView) findViewById(R.id.tv_duration);
			durationTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			remainTextView = (TextView) findViewById(R.id.tv_remain);
			musicNumberView = (TextView) findViewById(R.id.new_music_id);
			seekBar = (SeekBar) findViewById(R.id.seek_bar);
			seekBar.setOnSeekBarChangeListener(this.seekBarListener);
			// 1000 steps, matching the scale used by updateProgress and the seek listener.
			seekBar.setMax(1000);
			if(MusicUtils.driving) {
				seekBar.setThumb(getResources().getDrawable(R.drawable.dp_02_player_dot_d));
			}
			
			// Returning true consumes the touch. While driving the bar cannot be dragged at all.
			// Otherwise touches are consumed only for an unknown tool type while output is
			// disabled.
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(MusicUtils.driving){
						return true;
					} else {
						return event.getToolType(0)==MotionEvent.TOOL_TYPE_UNKNOWN && !MusicUtils.outputEnabled;
					}
				}
			});
			
			playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (musicService != null) {
						// The icon follows the state the service reports after the toggle. Pausing
						// also broadcasts a request to cancel the notification.
						musicService.togglePlay(true);
						if (musicService.isPlaying()) {
						    playPauseButton.setImageResource(R.drawable.dp_02_player_control_stop);
						    Playback.this.paused = false;
						} else {
						    playPauseButton.setImageResource(R.drawable.dp_02_player_control_play);
						    Playback.this.paused = true;
						    Intent intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.notification.cancel");
							sendBroadcast(intent);
						}
					}
				}
			});
			
			nextButton = (ImageButton) findViewById(R.id.btn_next);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (musicService != null) {
						musicService.playNext();
						// Song text, artwork and progress are refreshed right after changing the
						// song.
						updateUi();
					}
				}
			});
			prevButton = (ImageButton) findViewById(R.id.btn_prev);
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (musicService != null) {
						musicService.playPrevious();
						updateUi();
					}
				}
			});
			
			repeatButton = (ImageButton) findViewById(R.id.btn_repeat);
			repeatButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (musicService != null) {
						// The next repeat mode and its icon both come from the service, so the
						// button stays in step with it.
						musicService.cycleRepeatMode();
						repeatButton.setImageResource(musicService.getRepeatIconRes());
						
						// Tune mode must not enable random
						if (musicService.repeatMode == Constants.RepeatMode.REPEAT_TUNE && musicService.randomMode) {
							musicService.toggleRandom();
							randomButton.setImageResource(musicService.getRandomIconRes());
						}
					}
				}
			});

			randomButton = (ImageButton) findViewById(R.id.btn_random);
			randomButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (musicService != null) {
						musicService.toggleRandom();
						randomButton.setImageResource(musicService.getRandomIconRes());
					}
				}
			});

			returnButton = (Button) findViewById(R.id.new_return_button);
			returnButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Finishes the playing list and main activities if they are open, then opens
					// the all-songs list with the same context and closes this screen.
					if (MusicUtils.playingActivity != null && !MusicUtils.playingActivity.isFinishing()) {
						MusicUtils.playingActivity.finish();
						MusicUtils.playingActivity = null;
					}
					if (MusicUtils.mainActivity != null && !MusicUtils.mainActivity.isFinishing()) {
						MusicUtils.mainActivity.finish();
						MusicUtils.mainActivity = null;
					}
					Intent intent = new Intent(Playback.this, AllSongsList.class);
					intent.putExtra("for-album_artist", albumArtistExtra);
					intent.putExtra("is-album_artist-null", albumArtistNullExtra);
					intent.putExtra("is-used-artist_name", usedArtistNameExtra);
					intent.putExtra("artist-name", artistNameExtra);
					intent.putExtra("album-id", albumIdExtra);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_right_out, R.anim.translate_right_in);
					finish();
				}
			});

			titleBar = (TextView) findViewById(R.id.titlebar);

			listButton = (ImageButton) findViewById(R.id.new_list_button);
			listButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Playback.this, SongsList.class);
					intent.putExtra("for-album_artist", albumArtistExtra);
					intent.putExtra("is-album_artist-null", albumArtistNullExtra);
					intent.putExtra("is-used-artist_name", usedArtistNameExtra);
					intent.putExtra("artist-name", artistNameExtra);
					intent.putExtra("album-id", albumIdExtra);
					intent.putExtra("from-allsongs", fromAllSongs);
					intent.putExtra("from-start", fromStart);
					
					// The position text looks like "3/12". The part before "/" becomes the
					// zero-based list position, so "3" gives 2, and the song list scrolls there
					// with no pixel offset.
					String stringPos = musicNumberView.getText().toString();
					if ((stringPos != null) && !stringPos.isEmpty()) {
						stringPos = stringPos.substring(0, stringPos.indexOf("/"));
						if ((stringPos != null) && !stringPos.isEmpty()) {
							int songsListSelectPos = Integer.parseInt(stringPos) - 1;
							SongsList.firstVisiblePosition = songsListSelectPos;
						}
					}
					SongsList.firstVisibleOffset = 0;
					startActivity(intent);

					overridePendingTransition(R.anim.scale_in, R.anim.anim_na);

				}
			});

			carIconView = (ImageView) findViewById(R.id.car_icon);
			cannotDisplayView = (TextView) findViewById(R.id.playback_cannotdisplay); 
			mainView = (LinearLayout) findViewById(R.id.playback_mainview); 
			artBaseView = (ImageView) findViewById(R.id.playback_artbase); 
			artworkView = (ImageView) findViewById(R.id.im_workart);
			artworkView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The viewer receives the ids of the song currently shown.
					Intent intent = new Intent(Playback.this, ArtworkView.class);
					intent.putExtra("song-id", songId);
					intent.putExtra("album-id", albumId);
					startActivity(intent);
				}
			});

			// Runs after all buttons have been found, because it reads their drawables and layout
			// parameters.
			scaleForSmallScreen();
			
			if (MusicUtils.outputEnabled)  {
				carIconView.setImageResource(R.drawable.dp_02_head_connect_on);
				checkServiceVersion(18);
			} else {
				carIconView.setImageResource(R.drawable.dp_02_head_connect_off);
			}
			// Lists every action the receiver handles.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ui.need.update");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.notification.control");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.cannotoperatemsg");	// technically, dead code
			intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.start.playing");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From API 33 the exported state is passed explicitly.
				registerReceiver(playbackReceiver, intentFilter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(playbackReceiver, intentFilter);
			}
			
			// Stores the list context right away, so it is saved even if the user never presses
			// back.
			savePlaybackState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 一時停止前に表示していたダイアログ・表示不可画面を復帰する
		if (noMusicDialogWasShowing && !MusicUtils.driving) {
			showNoMusicDialog();
		}
		if (errorDialogWasShowing && !MusicUtils.driving) {
		    if (errorDialog != null  && errorDialog.isShowing()) {
		        errorDialog.dismiss();
		    }
		    errorDialog = MusicUtils.showPlaybackError(this, musicService); 	// 再生エラーメッセージダイアログの表示
		}
		if (cannotDisplayWasVisible && MusicUtils.driving) {
			cannotDisplayView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.INVISIBLE);
			artBaseView.setVisibility(View.INVISIBLE);
		}
		
		// MainActivityが残っている場合は終了させる.
		if(MusicUtils.mainActivity != null && !MusicUtils.mainActivity.isFinishing()){
			MusicUtils.mainActivity.finish();
			MusicUtils.mainActivity = null;
		}

		// A previous screen that went to the background without being finished is closed, so only
		// one playback screen remains in the stack.
		if(Playback.instance != null && !Playback.instance.foreground && !Playback.instance.isFinishing()) {
			Playback.instance.finish();
		}
		Playback.instance = this;
		addHelpButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onDestroy() {
		this.foreground = true;
		Log.v("Playback", "onDestroy");
		clearArtwork();
		if (noMusicDialog != null && noMusicDialog.isShowing()) {
		    noMusicDialog.dismiss();
		}
		if (errorDialog != null  && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}

		progressHandler.removeMessages(1);
		scrollHandler.removeMessages(100);
		try {
			unregisterReceiver(this.playbackReceiver);

			if (musicService != null && !musicService.isPlaying()) {
				Intent intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.notification.cancel");
				sendBroadcast(intent);
			}

			if (this.artworkLoader != null) {
				this.artworkLoader.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Playback.instance = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v("Playback", "onPause");
		this.foreground = false;

		if ((noMusicDialog != null) && noMusicDialog.isShowing()) {
			noMusicDialogWasShowing = true;
		} else {
		    noMusicDialogWasShowing = false;
		}
		if ((errorDialog != null) && errorDialog.isShowing()) {
			errorDialogWasShowing = true;
		} else {
		    errorDialogWasShowing = false;
		}
		if (cannotDisplayView != null && cannotDisplayView.getVisibility() == View.VISIBLE) {
			cannotDisplayWasVisible = true;
		} else {
		    cannotDisplayWasVisible = false;
		}
		
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v("Playback", "onResume");
		
		if (!ExpiryChecker.isExpired()) {
			MusicUtils.startServiceIfNeeded(getApplicationContext());
			bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		MusicUtils.currentTabId = R.id.playingtab;
		AppState.currentIndex = 4;
		savePlaybackState();
		super.onResume();

		if(!DppPackageChecker.isServiceInstalled(getPackageManager())){
			seekBar.setThumb(getResources().getDrawable(R.drawable.dp_02_player_dot));
			if (cannotDisplayView.getVisibility() == View.VISIBLE) {
				cannotDisplayView.setVisibility(View.INVISIBLE);
				mainView.setVisibility(View.VISIBLE);
				artBaseView.setVisibility(View.VISIBLE);
			}
			serviceDialog.show();
		} else if (serviceDialog.isShowing()) {
			serviceDialog.dismiss();
		}
		checkServiceVersion(1);
		
		preferences = new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE));
		// When isAllowed returns true, playback is paused, the notification is updated, the
		// announcement flag is saved and the announcement screen is opened.
		if(ExpiryChecker.isAllowed(preferences)) {
		    if (MusicPlayerService.instance != null) {
		        MusicPlayerService.instance.pause();
		        MusicPlayerService.instance.updateNotification();
		    }
		    // サービス問い合わせ終了 お知らせ一回表示済みフラグON
		    preferences.beginEdit();
		    preferences.setEndOfSupportAnnounce(true);
		    preferences.commitEdit();
		    Intent announceIntent = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(announceIntent);
		}
	}

	/**
	 * Loads one song's cover off the UI thread, scaled to the screen size and falling back to the
	 * default artwork. It stores the result in the cache and shows or hides artworkView on the UI
	 * thread when done.
	 */
	class ArtworkLoadTask extends AsyncTask<Void, Void, Void> {
		Bitmap artwork;
		String songId;
		String albumId;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DisplayMetrics realmetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(realmetrics);
				int height = realmetrics.heightPixels;
				int width = realmetrics.widthPixels;
				// The ids arrive as strings and are parsed back to long values for the artwork
				// lookup.
				artwork = MusicUtils.getArtworkOrDefault(getApplicationContext(), Long.parseLong(songId), Long.parseLong(albumId));
				artwork = MusicUtils.makeArtworkBitmap(artwork, height, width);
				if (artwork == null) {
					artwork = MusicUtils.getDefaultArtwork(Playback.this);
					artwork = MusicUtils.makeArtworkBitmap(artwork, height, width);
				}
				// Uses the same "albumId_songId" format as updateUi, so the next refresh finds
				// this bitmap in the cache.
				String key = albumId + "_" + songId;
				putArtworkToCache(key, artwork);
			}catch (OutOfMemoryError eoom) {
				System.gc();
				eoom.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A missing bitmap hides the view instead of leaving the previous song's cover on
				// screen.
				if ((artworkView == null) || (artwork == null)) {
					if (artworkView != null) {
						artworkView.setVisibility(View.INVISIBLE);
					}
				} else {
					artworkView.setImageBitmap(artwork);
					artworkView.setVisibility(View.VISIBLE);
				}
			} catch (OutOfMemoryError eoom) {
				System.gc();
				eoom.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

		public ArtworkLoadTask(String songId, String albumId) {
			this.songId = songId;
			this.albumId = albumId;
		}
	}
}
