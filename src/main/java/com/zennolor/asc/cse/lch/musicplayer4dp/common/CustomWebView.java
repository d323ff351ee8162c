/*
 * WebView subclass that adds no behaviour of its own. Each of its three constructors passes its
 * arguments straight to the matching WebView constructor, so the view can be built in code or
 * inflated from layout XML.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {
	
    public CustomWebView(Context context) {
        super(context);
    }
 
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
