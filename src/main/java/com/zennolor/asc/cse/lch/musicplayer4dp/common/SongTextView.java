/*
 * TextView that scrolls its own text sideways with a linear Scroller. A caller calls stepMarquee
 * again and again, waiting the returned number of milliseconds between calls. The calls alternate
 * between starting a scroll past the end of the text and snapping back to x 0. The return is -1
 * when the text fits and 1000 while driving.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import app.music.MusicUtils;

public class SongTextView extends TextView {

    public int scrollDuration;

    private int textLength;
    private int textWidth;
    private Paint paint = null;
    private boolean scrollStarted = false;
    private final Scroller scroller;

    /**
     * scrollDuration is 15 ms per pixel of text. A 400 px title scrolls for 6000 ms. The shared
     * longestScrollDuration is raised to the longest duration measured so far.
     */
    private void measure() {
        textWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float fontSize = getTextSize();
        float textScaleX = getTextScaleX();
        paint.setTextSize(fontSize * textScaleX);
        // Rounds up to whole pixels, so a measured width of 399.2 counts as 400.
        textLength = (int) Math.ceil(paint.measureText(getText().toString()));
        scrollDuration = textLength * 15;
        if(scrollDuration > MusicUtils.longestScrollDuration){
        	MusicUtils.longestScrollDuration = scrollDuration;
        }
    }

    public boolean isOverflowing() {
        // Measures again on every call, so changes to the text or the view width are picked up
        // before the comparison.
        invalidate();
        measure();
        return textLength > textWidth;
    }

    public int stepMarquee() {
        if (MusicUtils.driving) {
            Log.d("SongTextView", "under drivingmode");
            return 1000;
        }
        if (!isOverflowing()) {
            return -1;
        }
        // A scroll still running is cut short to end at 0 before the next step is chosen.
        if (!scroller.isFinished()) {
            scroller.setFinalX(0);
        }
        if (!scrollStarted) {
            scrollStarted = true;
            if (MusicUtils.outputEnabled) {
                // Runs 120 px past the text, so the tail leaves the view. For example, 400 px of
                // text travels 520 px in 6000 ms, and the next call comes after 6150 ms.
                scroller.startScroll(0, 0, textLength + 120, 0, scrollDuration);
                return scrollDuration + 150;
            } else {
                // Same as above, but with a 100 px run-out and a 100 ms wait added to the
                // duration.
                scroller.startScroll(0, 0, textLength + 100, 0, scrollDuration);
                return scrollDuration + 100;
            }
        } else {
            scrollStarted = false;
            // Every second call snaps back to the start and waits one second before scrolling
            // again.
            scroller.setFinalX(0);
            return 1000;
        }
    }

    public void resetScroll() {
        scrollStarted = false;
        scroller.setFinalX(0);
        invalidate();
    }

    public SongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The scroller has to be attached here, because stepMarquee drives it. The paint is
        // created here because measure uses it on every call.
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
        paint = new Paint();
    }
}
