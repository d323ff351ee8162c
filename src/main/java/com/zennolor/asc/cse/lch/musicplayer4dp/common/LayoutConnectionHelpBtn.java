/*
 * RelativeLayout that inflates the help-button layout into itself and wires the button so that a
 * tap opens ConnectionHelpActivity through the view's context. Every constructor calls init. init
 * must run before setHelpBtnVisibility, because init is where the button field is set.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ConnectionHelpActivity;

public class LayoutConnectionHelpBtn extends RelativeLayout {

	private ImageButton helpButton;

	public LayoutConnectionHelpBtn(Context context) {
		super(context);
		init(context);

	}

	private void init(Context context) {
		View.inflate(context, R.layout.help_button_layout, this);
		helpButton = (ImageButton) findViewById(R.id.btnConnectionHelp);
		// clickListener is already assigned here, because field initializers run right after
		// super() and before init.
		helpButton.setOnClickListener(clickListener);
	}

	public LayoutConnectionHelpBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LayoutConnectionHelpBtn(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is attached only to this button, so this check always passes for taps
			// routed from init.
			if (v.getId() == R.id.btnConnectionHelp) {
				Intent intentSub = new Intent(getContext(),
						ConnectionHelpActivity.class);
				getContext().startActivity(intentSub);
			}
		}
	};

	public void setHelpBtnVisibility(boolean isVisibility) {
		// Uses GONE rather than INVISIBLE, so a hidden button also gives up its space in the
		// layout.
		helpButton.setVisibility(isVisibility ? VISIBLE : GONE);
	}

}
