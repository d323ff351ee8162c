// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.devel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;

import java.util.Collections;
import java.util.List;

/**
 * Draws a small circle at each point of the last touch event.
 */
public class DisplayMarkerView extends View {

	private Paint paint = new Paint();

	private List<DppTouchEvent.TouchPoint> points = Collections.emptyList();

	public DisplayMarkerView(Context context) {
		super(context);
		paint.setColor(Color.RED);
	}

	public void updateMarkers(List<DppTouchEvent.TouchPoint> points) {
		this.points = points;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (DppTouchEvent.TouchPoint point : points) {
			canvas.drawCircle(point.x, point.y, 10, paint);
		}
	}

}
