// Stand-in for the media engine's track format (name kept as the callers use it).
package com.google.android.exoplayer2;

/**
 * Unlike ExoPlayer's Format, this stub overrides neither equals nor hashCode, so two formats built
 * alike are not equal.
 */
public final class Format {
	public static final int NO_VALUE = -1;

	public final String id;
	public final String label;
	public final String language;
	public final String sampleMimeType;
	public final int bitrate;
	/** Video size and frame rate: none given (no caller sets them). */
	public final int width = NO_VALUE, height = NO_VALUE;
	public final float frameRate = NO_VALUE;
	public final int channelCount;
	public final int sampleRate;
	public final int accessibilityChannel;

	private Format(Builder b) {
		id = b.id;
		label = b.label;
		language = b.language;
		sampleMimeType = b.sampleMimeType;
		bitrate = b.bitrate;
		channelCount = b.channelCount;
		sampleRate = b.sampleRate;
		accessibilityChannel = b.accessibilityChannel;
	}

	/** One line with the fields that are set, for logs. */
	public static String toLogString(Format f) {
		if (f == null) {
			return "null";
		}
		StringBuilder s = new StringBuilder("id=").append(f.id).append(", mimeType=").append(f.sampleMimeType);
		if (f.bitrate != NO_VALUE) s.append(", bitrate=").append(f.bitrate);
		if (f.channelCount != NO_VALUE) s.append(", channels=").append(f.channelCount);
		if (f.sampleRate != NO_VALUE) s.append(", sample_rate=").append(f.sampleRate);
		if (f.language != null) s.append(", language=").append(f.language);
		if (f.label != null) s.append(", label=").append(f.label);
		if (f.accessibilityChannel != NO_VALUE) s.append(", channel=").append(f.accessibilityChannel);
		return s.toString();
	}

	@Override
	public String toString() {
		// ExoPlayer's toString lists a fixed set of fields in order; this stub reuses the log
		// line, which shows only the fields that are set.
		return "Format(" + toLogString(this) + ")";
	}

	public static final class Builder {
		private String id, label, language, sampleMimeType;
		private int bitrate = NO_VALUE, channelCount = NO_VALUE, sampleRate = NO_VALUE, accessibilityChannel = NO_VALUE;

		public Builder setId(String v) { id = v; return this; }
		public Builder setId(int v) { id = Integer.toString(v); return this; }
		public Builder setLabel(String v) { label = v; return this; }
		public Builder setLanguage(String v) { language = v; return this; }
		public Builder setSampleMimeType(String v) { sampleMimeType = v; return this; }
		public Builder setBitrate(int v) { bitrate = v; return this; }
		public Builder setChannelCount(int v) { channelCount = v; return this; }
		public Builder setSampleRate(int v) { sampleRate = v; return this; }
		public Builder setAccessibilityChannel(int v) { accessibilityChannel = v; return this; }

		public Format build() {
			return new Format(this);
		}
	}
}
