/*
 * Keeps a view of the tracks a renderer mapping exposes, split into four slots by mapRendererType,
 * and turns index-based requests into selector parameters. buildTrackList rebuilds rendererIndices
 * and trackEntries whenever the selector's g() result changes. When adaptation is allowed, it
 * inserts an adaptive entry ahead of a group's single entries and records selected, override and
 * playing positions per slot. selectTrack writes parameters from m() and commits them with L().
 * Before tracks or a selector exist, it stores the request in pendingSelections for
 * applyPendingSelections to replay. initialize must create the selector first; release drops it
 * and clears all track state, while OverrideTrackSelector lets fixed instance numbers preempt the
 * superclass choice.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.s2.y0;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u2.f;
import com.google.android.exoplayer2.u2.j;
import com.google.android.exoplayer2.u2.k;
import com.google.android.exoplayer2.w2.p0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.caldalin.smlexoplayer.util.CollectionUtils;

final class TrackSelectionAdapter {

    private static final String TAG = "TracksAdapter";

    /**
     * One entry of a slot's list. A single track holds one index in trackIndices, while an
     * adaptive entry holds every listed track of its group.
     */
    private static final class RendererTrack {
        public final int rendererIndex;
        public final int groupIndex;
        public final int[] trackIndices;
        public final Player.TrackInfo trackInfo;

        public RendererTrack(int rendererIndex, int groupIndex, int trackIndex, Player.TrackInfo trackInfo) {
            this(rendererIndex, groupIndex, new int[] {trackIndex}, trackInfo);
        }

        public RendererTrack(int rendererIndex, int groupIndex, int[] trackIndices, Player.TrackInfo trackInfo) {
            this.rendererIndex = rendererIndex;
            this.groupIndex = groupIndex;
            this.trackIndices = trackIndices;
            this.trackInfo = trackInfo;
        }
    }

    /**
     * Lets a fixed zero-based instance number per slot pick a track before the superclass does.
     * primaryOverride feeds J, secondaryOverride feeds F and tertiaryOverride feeds I, and -1 or
     * -2 in a slot defers to the superclass.
     */
    private static final class OverrideTrackSelector extends f {

        /**
         * Highest known bitrate seen in the last E pass, or -1 when no format reported one.
         */
        private long maxBitrate = -1L;

        /**
         * The int default 0 means the first candidate, so overrides apply even before
         * applyOverrides sets these.
         */
        private int primaryOverride;
        private int secondaryOverride;
        private int tertiaryOverride;

        public OverrideTrackSelector(final Context context, float bandwidthFraction) {
            // Only bandwidthFraction varies between instances; initialize has already clamped it.
            super(context, new com.google.android.exoplayer2.u2.d_2.b_2(
                    10000,
                    25000,
                    25000,
                    bandwidthFraction));
        }

        @Override
        protected com.google.android.exoplayer2.u2.h.a_2[] E(j.a_2 mappedTrackInfo, int[][][] rendererFormatSupport, int[] rendererMixedMimeTypeAdaptationSupport, f.d_2 params) {
            // Reset on each pass so a bitrate from an earlier mapping doesn't survive into a new
            // one.
            maxBitrate = -1L;
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.c(); ++rendererIndex) {
                z0 groups = mappedTrackInfo.f(rendererIndex);
                for (int groupIndex = 0; groupIndex < groups.b; ++groupIndex) {
                    y0 group = groups.c(groupIndex);
                    for (int trackIndex = 0; trackIndex < group.b; ++trackIndex) {
                        int bitrate = group.c(trackIndex).bitrate;
                        // -1 marks an unknown bitrate and is skipped. Example: bitrates -1, 800000
                        // and 1200000 leave 1200000.
                        if (bitrate != -1 && bitrate > maxBitrate) {
                            maxBitrate = bitrate;
                        }
                    }
                }
            }
            // The scan only records maxBitrate; the returned selection comes entirely from the
            // superclass.
            return super.E(mappedTrackInfo, rendererFormatSupport, rendererMixedMimeTypeAdaptationSupport, params);
        }

        @Override
        protected Pair<com.google.android.exoplayer2.u2.h.a_2, f.b_2> F(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, f.d_2 params, boolean enableAdaptiveTrackSelection) {
            Pair<com.google.android.exoplayer2.u2.h.a_2, f.b_2> trackSelection = null;
            // Both -1 and -2 leave the choice to the superclass.
            if (secondaryOverride != -1 && secondaryOverride != -2) {
                com.google.android.exoplayer2.u2.h.a_2 indices = findOverrideTrack(groups, formatSupport, enableAdaptiveTrackSelection, secondaryOverride);
                if (indices != null) {
                    // The first listed track's format and its support value, found via the group
                    // position from groups.e, build the paired f.b_2. An adaptive override is
                    // therefore described by its lowest-index candidate.
                    Format format = indices.a.c(indices.b[0]);
                    int formatSupportValue = formatSupport[groups.e(indices.a)][indices.b[0]];
                    trackSelection = new Pair<>(indices, new f.b_2(format, params, formatSupportValue));
                }
            }

            if (trackSelection == null) {
                trackSelection = super.F(groups, formatSupport, mixedMimeTypeAdaptationSupport, params, enableAdaptiveTrackSelection);
            }
            return trackSelection;
        }

        @Override
        protected Pair<com.google.android.exoplayer2.u2.h.a_2, f.g> I(z0 groups, int[][] formatSupport, f.d_2 params, String language) {
            Pair<com.google.android.exoplayer2.u2.h.a_2, f.g> trackSelection = null;
            // Adaptation is passed as false, so this slot only ever resolves to a single track.
            if (tertiaryOverride != -1 && tertiaryOverride != -2) {
                com.google.android.exoplayer2.u2.h.a_2 indices = findOverrideTrack(groups, formatSupport, false, tertiaryOverride);
                if (indices != null) {
                    Format format = indices.a.c(indices.b[0]);
                    int formatSupportValue = formatSupport[groups.e(indices.a)][indices.b[0]];
                    trackSelection = new Pair<>(indices, new f.g(format, params, formatSupportValue, language));
                }
            }

            if (trackSelection == null) {
                trackSelection = super.I(groups, formatSupport, params, language);
            }
            return trackSelection;
        }

        @Override
        protected com.google.android.exoplayer2.u2.h.a_2 J(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, f.d_2 params, boolean enableAdaptiveTrackSelection) {
            com.google.android.exoplayer2.u2.h.a_2 overrideIndices = null;
            if (primaryOverride != -1 && primaryOverride != -2) {
                overrideIndices = findOverrideTrack(groups, formatSupport, enableAdaptiveTrackSelection, primaryOverride);
            }

            // A null result, whether from -1, -2 or an instance number past the last candidate,
            // falls back to the superclass.
            if (overrideIndices == null) {
                return super.J(groups, formatSupport, mixedMimeTypeAdaptationSupport, params, enableAdaptiveTrackSelection);
            }

            return overrideIndices;
        }

        /**
         * Counts candidates in group order. Each group contributes first an adaptive entry, when
         * adaptation is on and more than one track passes the 0x18 test, then each track passing
         * isOverrideCandidate. Example with adaptation on, group A holding two candidate tracks
         * and group B one: 0 is A's adaptive entry, 1 and 2 are A's tracks, 3 is B's track, and 4
         * returns null.
         */
        private static com.google.android.exoplayer2.u2.h.a_2 findOverrideTrack(z0 groups, int[][] formatSupport, boolean enableAdaptiveTrackSelection, int instanceNumber) {
            for (int groupIndex = 0; groupIndex < groups.b; ++groupIndex) {
                y0 group = groups.c(groupIndex);

                // adaptive entry covering all supported tracks of the group
                if (enableAdaptiveTrackSelection && hasMultipleSelectableTracks(group, formatSupport[groupIndex])) {
                    if (instanceNumber == 0) {
                        List<Integer> tracks = collectTracksOfType(group, formatSupport[groupIndex]);
                        // The two tests read different bits, so this list can be empty. Then
                        // nothing is consumed and instance 0 carries on to later groups.
                        if (!tracks.isEmpty()) {
                            return new com.google.android.exoplayer2.u2.h.a_2(group, CollectionUtils.toIntArray(tracks));
                        }
                    } else {
                        --instanceNumber;
                    }
                }

                // single supported track
                for (int trackIndex = 0; trackIndex < group.b; ++trackIndex) {
                    if (isOverrideCandidate(formatSupport[groupIndex][trackIndex])) {
                        if (instanceNumber == 0) {
                            return new com.google.android.exoplayer2.u2.h.a_2(group, trackIndex);
                        }
                        --instanceNumber;
                    }
                }
            }
            return null;
        }

        /**
         * Stores the three instance numbers for J, F and I, then builds parameters from t().i().
         * Each slot is applied to the renderers whose entry in rendererTypes is 2, 1 or 3
         * respectively, and all three are committed with one L call.
         */
        public void applyOverrides(int[] rendererTypes, int primaryOverride, int secondaryOverride, int tertiaryOverride) {
            this.primaryOverride = primaryOverride;
            this.secondaryOverride = secondaryOverride;
            this.tertiaryOverride = tertiaryOverride;

            f.e trackSelectionParameters = t().i();
            applyOverrideType(trackSelectionParameters, rendererTypes, 2, primaryOverride);
            applyOverrideType(trackSelectionParameters, rendererTypes, 1, secondaryOverride);
            applyOverrideType(trackSelectionParameters, rendererTypes, 3, tertiaryOverride);
            L(trackSelectionParameters);
        }

        private static ArrayList<Integer> collectTracksOfType(y0 group, int[] formatSupport) {
            ArrayList<Integer> tracks = new ArrayList<>();
            for (int trackIndex = 0; trackIndex < group.b; ++trackIndex) {
                if (isOverrideCandidate(formatSupport[trackIndex])) {
                    tracks.add(trackIndex);
                }
            }
            return tracks;
        }

        private static boolean isOverrideCandidate(int trackSupport) {
            // Only the low three bits are read. Example: 0x1C passes because its low bits are 4,
            // while 0x03 does not.
            return (trackSupport & 7) == 4;
        }

        private static boolean hasMultipleSelectableTracks(y0 group, int[] formatSupport) {
            // A single-track group never gets an adaptive entry, whatever its support bits.
            if (group.b <= 1) {
                return false;
            }

            int selectableTracks = 0;
            for (int trackIndex = 0; trackIndex < group.b; ++trackIndex) {
                // Counts tracks with either bit of 0x18 set; the low three bits used by
                // isOverrideCandidate play no part here.
                if ((formatSupport[trackIndex] & 0x18) != 0) {
                    ++selectableTracks;
                }
            }

            return selectableTracks > 1;
        }

        private static void applyOverrideType(f.e parameterBuilder, int[] rendererTypes, int trackType, int overrideType) {
            // -2 disables the type's renderers; any other override enables them again.
            for (int i = 0; i < rendererTypes.length; ++i) {
                // Matching is by position: the type at rendererTypes[i] belongs to renderer index
                // i.
                if (rendererTypes[i] == trackType) {
                    parameterBuilder.o(i, overrideType == -2);
                }
            }
        }
    }

    /**
     * Per-slot arrays indexed 0 to 3 by mapRendererType. rendererIndices lists each slot's
     * renderer positions and stays null for a slot with no renderer.
     */
    private final int[][] rendererIndices = new int[4][];
    /**
     * Entries per slot in list order; the index arguments of selectTrack and getTrackInfo point
     * into these.
     */
    private final RendererTrack[][] trackEntries = new RendererTrack[4][];
    /**
     * These three are created by buildTrackList and nulled by clearTracks. -2 means no position is
     * known, and the getters also return -2 while the arrays are null.
     */
    private int[] selectedIndices;
    private int[] overrideIndices;
    private int[] playingIndices;
    // -3 marks a type without a pending selection
    private final int[] pendingSelections = new int[4];
    /**
     * Last g() result seen; buildTrackList skips its rebuild while the same instance comes back.
     */
    private j.a_2 mappedTrackInfo;

    private OverrideTrackSelector trackSelector;

    public TrackSelectionAdapter() {
        resetPendingSelections();
    }

    private void resetPendingSelections() {
        Arrays.fill(pendingSelections, -3);
    }

    /**
     * A renderer with no listed tracks still gives its slot an empty array, so this can be true
     * while every count is 0.
     */
    public boolean hasAnyTracks() {
        for (int i = 0; i < trackEntries.length; ++i) {
            if (trackEntries[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 before initialize, after release, or when no format in the last pass reported a
     * bitrate.
     */
    public long getMaxBitrate() {
        return trackSelector != null ? trackSelector.maxBitrate : -1L;
    }

    public int getTrackCount(int type) {
        // A slot without renderers reads as 0, because hasEntriesFor also needs rendererIndices
        // for it.
        return hasEntriesFor(type) ? trackEntries[type].length : 0;
    }

    /**
     * The single entry being played. It differs from overrideIndices only when the current
     * selection is a d_2: then overrideIndices points at the group's first entry.
     */
    public int getPlayingIndex(int type) {
        return isValidRenderer(type) && playingIndices != null ?
                playingIndices[type] : -2;
    }

    /**
     * override true reads overrideIndices and false reads selectedIndices. Both are -2 before the
     * first build or for an unknown slot.
     */
    public int getSelectedIndex(int type, boolean override) {
        return isValidRenderer(type) && selectedIndices != null && overrideIndices != null
                ? (override ? overrideIndices[type] : selectedIndices[type]) : -2;
    }

    public Player.TrackInfo getTrackInfo(int type, int index) {
        // Out-of-range or negative indices give null rather than throwing.
        return index >= 0 && hasEntriesFor(type) && index < trackEntries[type].length ?
                trackEntries[type][index].trackInfo : null;
    }

    public void updateTracks(com.google.android.exoplayer2.u2.l trackSelections) {
        // Rebuilds only when the selector's g() result has changed since the last call.
        buildTrackList(trackSelections);
    }

    public void initialize(final Context context, float bandwidthFraction, List<String> preferredAudioLanguages, List<String> preferredSubtitleLanguages, List<String> preferredAuxLanguages) {
        // Values at or below zero become 0.7, and other values are clamped to 0.2 through 1.0.
        // Example: 1.5 gives 1.0, 0.1 gives 0.2 and 0.5 stays 0.5.
        bandwidthFraction = bandwidthFraction <= 0
                ? 0.7f
                : Math.max(0.2f, Math.min(bandwidthFraction, 1.0f));
        trackSelector = new OverrideTrackSelector(context, bandwidthFraction);

        f.e parameters = trackSelector.m();
        if (preferredAudioLanguages != null) {
            // The audio and subtitle lists go through normalizeLanguages before k and n, while the
            // aux list reaches l unchanged.
            parameters.k(normalizeLanguages(preferredAudioLanguages).toArray(new String[0]));
        }
        if (preferredSubtitleLanguages != null) {
            parameters.n(normalizeLanguages(preferredSubtitleLanguages).toArray(new String[0]));
        }
        if (preferredAuxLanguages != null) {
            parameters.l(preferredAuxLanguages.toArray(new String[0]));
        }
        // i(true) and the language lists are committed together in one L call.
        parameters.i(true);
        trackSelector.L(parameters);
    }

    private static List<String> normalizeLanguages(List<String> languages) {
        // A null or empty list is returned as given; otherwise each entry is mapped through p0.y0
        // in order.
        if (languages == null || languages.isEmpty()) {
            return languages;
        }

        ArrayList<String> normalizedLanguages = new ArrayList<>();
        for (String language : languages) {
            normalizedLanguages.add(p0.y0(language));
        }
        return normalizedLanguages;
    }

    public com.google.android.exoplayer2.u2.n getTrackSelector() {
        return trackSelector;
    }

    public void release() {
        // Once this is null, selectTrack only queues requests, applyOverride does nothing and
        // getMaxBitrate returns -1.
        trackSelector = null;
        clearTracks();
    }

    public void applyOverride(int[] rendererTypes, int primaryOverride, int secondaryOverride, int tertiaryOverride) {
        if (trackSelector != null) {
            trackSelector.applyOverrides(rendererTypes, primaryOverride, secondaryOverride, tertiaryOverride);
        }
    }

    /**
     * -1 and -2 act on every renderer of the slot: o gets true for -2, and -1 also calls g. A
     * non-negative index gives its entry's renderer an f.f_2 for the entry's group and tracks,
     * while the slot's other renderers get o(true) and g. Requests made before tracks and a
     * selector exist are queued, and a later request for the same slot replaces the earlier one.
     */
    public void selectTrack(int type, int index, boolean debugEnabled) {
        if (!isValidType(type)) return;

        if (hasAnyTracks() && trackSelector != null && rendererIndices[type] != null) {
            if (debugEnabled) {
                Log.v(TAG, "select track active. Type " + type + " index " + index);
            }

            f.e parameters = trackSelector.m();

            if (index == -1 || index == -2) {
                for (int i = 0; i < rendererIndices[type].length; ++i) {
                    parameters.o(rendererIndices[type][i], index == -2);
                    if (index == -1) {
                        parameters.g(rendererIndices[type][i]);
                    }
                }
            } else {
                // Other negative values, including the -3 marker, and out-of-range indices return
                // before anything is stored or committed.
                if (index < 0) return;
                if (trackEntries[type] == null || index >= trackEntries[type].length) return;

                // Returns without committing when the selector has no mapping, even though entries
                // exist.
                j.a_2 mappedTrackInfo = trackSelector.g();
                if (mappedTrackInfo == null) {
                    Log.e(TAG, "Can't get mapped track info. Do nothing");
                    return;
                }

                RendererTrack track = trackEntries[type][index];

                for (int i = 0; i < rendererIndices[type].length; ++i) {
                    final int rendererIndex = rendererIndices[type][i];
                    if (rendererIndex == track.rendererIndex) {
                        parameters.o(rendererIndex, false);
                        parameters.p(rendererIndex, mappedTrackInfo.f(rendererIndex),
                                new f.f_2(track.groupIndex, track.trackIndices));
                    } else {
                        parameters.o(rendererIndex, true);
                        parameters.g(rendererIndex);
                    }
                }

                overrideIndices[type] = index;
            }

            // For -1 and -2, overrideIndices keeps its old value while selectedIndices takes the
            // sentinel.
            selectedIndices[type] = index;

            // Each call commits on its own, so replaying several slots means one L call per slot.
            trackSelector.L(parameters);
        } else {
            if (debugEnabled) {
                Log.v(TAG, "select track pending. Type " + type + " index " + index);
            }

            pendingSelections[type] = index;
        }
    }

    public void applyPendingSelections(boolean debugEnabled) {
        // Replayed in type order, 0 to 3. Cleared first, so a request that selectTrack queues
        // again stays pending.
        int[] pending = pendingSelections.clone();
        resetPendingSelections();
        for (int i = 0; i < pending.length; ++i) {
            if (pending[i] != -3) {
                selectTrack(i, pending[i], debugEnabled);
            }
        }
    }

    /**
     * Matches by reference, so trackGroup must be the very instance held by mappedTrackInfo; -1
     * when absent.
     */
    private int findGroupIndex(int rendererIndex, j.a_2 mappedTrackInfo, y0 trackGroup) {
        z0 groups = mappedTrackInfo.f(rendererIndex);
        int groupIndex = -1;
        for (int index = 0; index < groups.b; ++index) {
            if (trackGroup == groups.c(index)) {
                groupIndex = index;
                break;
            }
        }
        return groupIndex;
    }

    /**
     * With adaptive set, trackIndex is ignored and the group's first entry is returned. That is
     * the adaptive entry when one was inserted, otherwise the group's first single track.
     */
    private int findTrackIndex(List<RendererTrack> trackList, int rendererIndex, int groupIndex, int trackIndex, boolean adaptive) {
        for (int i = 0; i < trackList.size(); i++) {
            RendererTrack track = trackList.get(i);
            if (track.rendererIndex == rendererIndex && track.groupIndex == groupIndex) {
                if (adaptive && track.trackIndices.length > 0) {
                    return i;
                }

                if (!adaptive && track.trackIndices.length == 1 && track.trackIndices[0] == trackIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Folds type codes into four slots: 1 to 0, 2 to 1, 3 to 2, and every other code, negatives
     * included, to 3.
     */
    private static int mapRendererType(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Rebuilds all per-slot state from the selector's g() in renderer order, and needs
     * trackSelector to be set. trackSelections only supplies each renderer's current selection,
     * for overrideIndices and playingIndices.
     */
    private void buildTrackList(com.google.android.exoplayer2.u2.l trackSelections) {
        final j.a_2 newMappedTrackInfo = trackSelector.g();
        // For the same instance, entries and indices stay as they are, including values set by
        // selectTrack.
        if (mappedTrackInfo == newMappedTrackInfo) {
            return;
        }

        mappedTrackInfo = newMappedTrackInfo;
        // Cleared before the null check so a null mapping leaves no stale entries behind.
        clearTracks();
        if (mappedTrackInfo == null) {
            return;
        }

        selectedIndices = new int[trackEntries.length];
        overrideIndices = new int[trackEntries.length];
        playingIndices = new int[trackEntries.length];
        // -2 stays until some renderer of the slot fills in a value.
        Arrays.fill(selectedIndices, -2);
        Arrays.fill(overrideIndices, -2);
        Arrays.fill(playingIndices, -2);

        final int rendererArraySize = rendererIndices.length;
        ArrayList<Integer>[] rendererIndicesList = new ArrayList[rendererArraySize];
        for (int i = 0; i < rendererArraySize; ++i) {
            rendererIndicesList[i] = new ArrayList<>();
        }

        ArrayList<RendererTrack>[] trackEntriesList = new ArrayList[trackEntries.length];
        ArrayList<Integer> adaptiveGroupTracks = new ArrayList<>();

        final f.d_2 parameters = trackSelector.t();

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.c(); ++rendererIndex) {
            final int type = mapRendererType(mappedTrackInfo.e(rendererIndex));

            if (trackEntriesList[type] == null) {
                trackEntriesList[type] = new ArrayList<>();
            }

            ArrayList<RendererTrack> trackList = trackEntriesList[type];

            rendererIndicesList[type].add(rendererIndex);

            // Adaptive entries are offered only for slot 1, or for slot 0 when
            // mappedTrackInfo.h(2) is 0.
            boolean adaptationAllowed =
                    (type == 1 || (type == 0 && mappedTrackInfo.h(2) == 0));

            z0 groups = mappedTrackInfo.f(rendererIndex);

            for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
                adaptiveGroupTracks.clear();

                y0 group = groups.c(groupIndex);
                int adaptiveTrackIndex = -1;
                // The adaptive entry's position is reserved as the list size before this group's
                // tracks, and it is used only if at least one track gets listed below.
                if (adaptationAllowed && group.b > 1 && mappedTrackInfo.a(rendererIndex, groupIndex, false) != 0) {
                    adaptiveTrackIndex = trackList.size();
                }

                for (int trackIndex = 0; trackIndex < group.b; ++trackIndex) {
                    int supportLevel = mappedTrackInfo.g(rendererIndex, groupIndex, trackIndex);
                    // Level 4 lists the track. Other levels are logged and skipped, except level 3
                    // in a group of one track, which is still listed.
                    if (supportLevel != 4) {
                        Log.i(TAG, "Renderer " + rendererIndex + " (type " + type + ") doesn't support track " + groupIndex + ":" + trackIndex + " (" + group.c(trackIndex) + ")");
                        if (supportLevel != 3 || group.b > 1) {
                            continue;
                        }
                    }

                    trackList.add(new RendererTrack(rendererIndex, groupIndex, trackIndex, new Player.TrackInfo(group.c(trackIndex))));
                    // Records each listed track's position so the adaptive entry can refer to
                    // them.
                    adaptiveGroupTracks.add(trackList.size() - 1);
                }

                // add adaptive track; the group's entries move up by one once it is inserted before them
                if (adaptiveTrackIndex > -1 && !adaptiveGroupTracks.isEmpty()) {
                    // Both arrays get one slot per single entry just added, because each added
                    // track grew trackList and adaptiveGroupTracks alike. Example: with 2 entries
                    // before and tracks 0 and 2 listed at 2 and 3, trackIndices is [0, 2],
                    // entryIndices is [3, 4], and the adaptive entry is inserted at 2.
                    int[] entryIndices = new int[trackList.size() - adaptiveTrackIndex];
                    int[] trackIndices = new int[adaptiveGroupTracks.size()];
                    for (int i = 0; i < entryIndices.length; ++i) {
                        trackIndices[i] = trackList.get(adaptiveGroupTracks.get(i)).trackIndices[0];
                        entryIndices[i] = adaptiveGroupTracks.get(i) + 1;
                    }
                    // This TrackInfo is built from list positions, which hold only after this
                    // insert. Later renderers of the slot only add at or past the current end, so
                    // positions recorded earlier stay valid.
                    trackList.add(adaptiveTrackIndex, new RendererTrack(rendererIndex, groupIndex, trackIndices, new Player.TrackInfo(entryIndices)));
                }
            }

            // Renderers for which k is true leave the selected, override and playing positions of
            // their type untouched.
            if (parameters.k(rendererIndex)) continue;

            // Our current track selection.
            k selection = trackSelections.a(rendererIndex);

            if (selection != null) {
                // -1 when the selection's group is not among this renderer's groups; the slot's
                // values are then left as they were.
                final int groupIndex = findGroupIndex(rendererIndex, mappedTrackInfo, selection.c());
                if (groupIndex != -1) {
                    // n(0) is the default, and a u2.h selection replaces it with b().
                    int defaultTrackIndex = selection.n(0);

                    if (selection instanceof com.google.android.exoplayer2.u2.h) {
                        defaultTrackIndex = ((com.google.android.exoplayer2.u2.h) selection).b();
                    }

                    if (selection instanceof com.google.android.exoplayer2.u2.d_2) {
                        overrideIndices[type] = findTrackIndex(trackList, rendererIndex, groupIndex, -1, true);
                        playingIndices[type] = findTrackIndex(trackList, rendererIndex, groupIndex, defaultTrackIndex, false);
                    } else {
                        overrideIndices[type] = findTrackIndex(trackList, rendererIndex, groupIndex, defaultTrackIndex, false);
                        playingIndices[type] = overrideIndices[type];
                    }
                }
            }

            final f.f_2 override = parameters.l(rendererIndex, groups);
            if (override == null) {
                // No stored override: -2 becomes -1, but a value an earlier renderer of the slot
                // set stays.
                if (selectedIndices[type] == -2) {
                    selectedIndices[type] = -1;
                }
            } else if (selectedIndices[type] < 0) {
                if (override.d == 1) {
                    selectedIndices[type] = findTrackIndex(trackList, rendererIndex, override.b, override.c[0], false);
                } else {
                    selectedIndices[type] = findTrackIndex(trackList, rendererIndex, override.b, -1, true);
                }
            }
        }

        // Slots with no renderer keep the null that clearTracks set.
        for (int i = 0; i < rendererIndices.length; ++i) {
            if (!rendererIndicesList[i].isEmpty()) {
                rendererIndices[i] = CollectionUtils.toIntArray(rendererIndicesList[i]);
            }
        }

        for (int i = 0; i < trackEntries.length; ++i) {
            if (trackEntriesList[i] != null) {
                trackEntries[i] = new RendererTrack[trackEntriesList[i].size()];
                trackEntriesList[i].toArray(trackEntries[i]);
            }
        }
    }

    /**
     * Leaves mappedTrackInfo and pendingSelections as they are, so release forgets neither the
     * last mapping instance nor queued requests.
     */
    private void clearTracks() {
        Arrays.fill(rendererIndices, null);
        Arrays.fill(trackEntries, null);
        selectedIndices = null;
        overrideIndices = null;
        playingIndices = null;
    }

    private boolean hasEntriesFor(int type) {
        return hasAnyTracks() && isValidRenderer(type) && trackEntries[type] != null;
    }

    private boolean isValidRenderer(int type) {
        return isValidType(type) && rendererIndices[type] != null;
    }

    /**
     * Accepts 0 to 3, the four slots.
     */
    private boolean isValidType(int type) {
        return type >= 0 && type < rendererIndices.length;
    }
}
