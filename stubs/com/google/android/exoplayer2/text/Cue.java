// Stand-in for the media engine's subtitle cue (name kept as the callers use it).
package com.google.android.exoplayer2.text;

import android.graphics.Bitmap;
import android.text.Layout;

/** A text or bitmap cue and where it goes on the screen (fractions of the viewport). */
public final class Cue {
	/** A dimension that is not given. */
	public static final float DIMEN_UNSET = -Float.MAX_VALUE;
	public static final int TYPE_UNSET = Integer.MIN_VALUE;
	public static final int LINE_TYPE_NUMBER = 1;
	public static final int ANCHOR_TYPE_MIDDLE = 1;
	public static final int ANCHOR_TYPE_END = 2;

	/** Null for a bitmap cue. */
	public final CharSequence text;
	/** Null for the centre. */
	public final Layout.Alignment textAlignment;
	/** Null for a text cue. */
	public final Bitmap bitmap;
	public final float line;
	public final int lineType;
	public final int lineAnchor;
	public final float position;
	public final int positionAnchor;
	public final float size;
	public final float bitmapHeight;
	public final boolean windowColorSet;
	public final int windowColor;

	/** A text cue placed by the renderer's defaults. */
	public Cue(CharSequence text) {
		this(text, null, null, DIMEN_UNSET, TYPE_UNSET, TYPE_UNSET, DIMEN_UNSET, TYPE_UNSET, DIMEN_UNSET, DIMEN_UNSET,
				false, 0xFF000000);
	}

	public Cue(CharSequence text, Layout.Alignment textAlignment, Bitmap bitmap, float line, int lineType, int lineAnchor,
			float position, int positionAnchor, float size, float bitmapHeight, boolean windowColorSet, int windowColor) {
		this.text = text;
		this.textAlignment = textAlignment;
		this.bitmap = bitmap;
		this.line = line;
		this.lineType = lineType;
		this.lineAnchor = lineAnchor;
		this.position = position;
		this.positionAnchor = positionAnchor;
		this.size = size;
		this.bitmapHeight = bitmapHeight;
		this.windowColorSet = windowColorSet;
		this.windowColor = windowColor;
	}
}
