// Stand-in for the media engine's subtitle cue (name kept as the callers use it).
package com.google.android.exoplayer2.text;

import android.graphics.Bitmap;
import android.text.Layout;

/** A text cue placed by the renderer's defaults (the only kind callers make). */
public final class Cue {
	/** A dimension that is not given. */
	public static final float DIMEN_UNSET = -Float.MAX_VALUE;
	public static final int TYPE_UNSET = Integer.MIN_VALUE;
	public static final int LINE_TYPE_NUMBER = 1;
	public static final int ANCHOR_TYPE_MIDDLE = 1;
	public static final int ANCHOR_TYPE_END = 2;

	public final CharSequence text;
	/** Null for the centre. */
	public final Layout.Alignment textAlignment = null;
	/** Null for a text cue. */
	public final Bitmap bitmap = null;
	public final float line = DIMEN_UNSET;
	public final int lineType = TYPE_UNSET;
	public final int lineAnchor = TYPE_UNSET;
	public final float position = DIMEN_UNSET;
	public final int positionAnchor = TYPE_UNSET;
	public final float size = DIMEN_UNSET;
	public final float bitmapHeight = DIMEN_UNSET;
	public final boolean windowColorSet = false;
	public final int windowColor = 0xFF000000;

	public Cue(CharSequence text) {
		this.text = text;
	}
}
