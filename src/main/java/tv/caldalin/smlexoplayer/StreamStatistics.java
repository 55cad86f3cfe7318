/*
 * Plain holder of playback figures, all public mutable fields with no methods or checks of its
 * own. SmlPlayerImpl.getStreamStatistics writes the values into an instance and callers read them
 * back, so any field left unwritten keeps Java's default of 0 or null.
 */
package tv.caldalin.smlexoplayer;

/**
 * Figures of the stream being played, filled by SmlPlayerImpl.getStreamStatistics. Bitrates are
 * bits per second.
 */
public final class StreamStatistics {
	/** 0 none, 1 network progressive, 2 HLS, 3 HLS DVR, 4 local file, 5 DASH, 6 DASH DVR. */
	public int sourceType;
	public int playingBitrate;
	public int videoBitrate;
	public int audioBitrate;
	public int downloadingBitrate;
	public int inputBitrate;
	/** Bitrates of the adaptive video choices, ascending. */
	public int[] availableBitrates;
	/** Frames per second times 1000. */
	public int videoStreamFrameRate;
	public int videoWidth;
	public int videoHeight;
	/** Seconds buffered ahead of the playback position. */
	public double bufferDuration;
	public int videoPicturesDisplayedCount;
	public int videoPicturesDroppedCount;
	public int sourceVideoContinuityCounterCount;
	public int sourceAudioContinuityCounterCount;
	public int sourceOverrunCount;
}
