package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * スクロールの変化を通知するScrollView
 */
public class ObservableScrollView extends ScrollView {

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト。
	 * @param attrs
	 *            属性セット。
	 */
	public ObservableScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param context
	 *            コンテキスト。
	 * @param attrs
	 *            属性セット。
	 * @param defStyle
	 *            スタイル。
	 */
	public ObservableScrollView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * スクロールイベントリスナー
	 */
	private OnScrollViewListener scrollListener = null;

	/**
	 * スクロールが変更された際に呼び出されます
	 * (onScrollChangedのオーバライド)
	 * 
	 * @param l
	 *            l
	 * @param t
	 *            t
	 * @param oldl
	 *            oldl
	 * @param oldt
	 *            oldt
	 */
	@Override
	protected void onScrollChanged(final int l, final int t,
			final int oldl, final int oldt) {
		// The base class runs first, so the listener sees the new scroll position already applied.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}

	}

	/**
	 * リスナーの設定
	 * 
	 * @param listener
	 *            リスナー
	 */
	public void setOnScrollViewListener(final OnScrollViewListener listener) {
		// Only one listener is held. A new call replaces the old one, and null stops
		// notifications; onScrollChanged checks for null.
		scrollListener = listener;
	}

	/**
	 * スクロールイベント用インターフェース。
	 */
	public interface OnScrollViewListener {

		/**
		 * スクロールイベント
		 * 
		 * @param scrollView スクロール対象のscrollView
		 * @param l l
		 * @param t t
		 * @param oldl oldl
		 * @param oldt oldt
		 */
		void onScrollChanged(ObservableScrollView scrollView, int l, int t,
				int oldl, int oldt);
	}

}
