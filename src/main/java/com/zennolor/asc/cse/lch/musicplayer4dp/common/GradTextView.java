package com.zennolor.asc.cse.lch.musicplayer4dp.common;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import app.music.MusicUtils;

public class GradTextView extends TextView {

	/** シェーダー */
	Shader shader = null;

	/** コンテキスト */
	Context context;

	private static final String TAG = "GradTextView";

	/**
	 * 共通初期化処理。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private void init(Context context) {
		// コンテキスト
		this.context = context;

		setLayerType(LAYER_TYPE_SOFTWARE, this.getPaint());
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性.
	 */
	public GradTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * サイズ変更時処理
	 * 
	 * @param w
	 *            幅
	 * @param h
	 *            高さ
	 * @param oldw
	 *            古い幅
	 * @param oldh
	 *            古い高さ
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The shader is built only once, from the first size this view gets, so later size or text
		// colour changes keep the first gradient.
		if (shader == null) {
			// シェーダーのグラデーション部の幅を計算
			int	gradWidth = MusicUtils.dpToPx(context,51);
			Log.i(TAG, "gradWidth = " + gradWidth);
		
		
			// グラデーションの相対位置
			float[] positions = { 0, (float) (w - gradWidth) / (float) w, 1 };
			// グラデーションの色定義（末尾は透明）
			int color = this.getCurrentTextColor();
			// Masking with 0xffffff clears the alpha byte, so the end colour is the text colour
			// made fully transparent.
			int[] colors = { color, color, color & 0xffffff };
			// シェーダー作成
			shader = new LinearGradient(0, 0, w, 0, colors, positions,
					Shader.TileMode.CLAMP);
			getPaint().setShader(shader);
			invalidate();

		}
	}
}
