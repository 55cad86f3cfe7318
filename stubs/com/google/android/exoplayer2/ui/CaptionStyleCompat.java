// Stand-in for the media engine's caption style (name kept as the callers use it).
package com.google.android.exoplayer2.ui;

import android.graphics.Color;
import android.graphics.Typeface;

public final class CaptionStyleCompat {
	public static final int EDGE_TYPE_NONE = 0;
	public static final int EDGE_TYPE_OUTLINE = 1;
	public static final int EDGE_TYPE_DROP_SHADOW = 2;
	public static final int EDGE_TYPE_RAISED = 3;
	public static final int EDGE_TYPE_DEPRESSED = 4;

	/** White text on black, no window, no edge, the default typeface. */
	public static final CaptionStyleCompat DEFAULT =
			new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, Color.WHITE, EDGE_TYPE_NONE, null);

	public final int foregroundColor;
	public final int backgroundColor;
	public final int windowColor;
	public final int edgeColor;
	public final int edgeType;
	/** Null for the default typeface. */
	public final Typeface typeface;

	public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeColor, int edgeType,
			Typeface typeface) {
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
		this.windowColor = windowColor;
		this.edgeColor = edgeColor;
		this.edgeType = edgeType;
		this.typeface = typeface;
	}
}
