/*
 * Bridges a time-shift source to a Player.TimeShiftHandler. Each source URI is reported to the
 * handler, which decides whether it is accepted, and each requested time range is set on the
 * handler before it builds the shifted URI from its base URI.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

import tv.caldalin.smlexoplayer.datasource.timeshift.TimeShiftSource;

class TimeRangeUriResolver implements TimeShiftSource.UriResolver {

    private final Player.TimeShiftHandler timeShiftHandler;

    TimeRangeUriResolver(Player.TimeShiftHandler timeShiftHandler) {
        this.timeShiftHandler = timeShiftHandler;
    }

    @Override
    public boolean isUriAccepted(Uri uri) {
        // The handler is told about the URI first, so isAccepted answers for this URI rather than
        // the previous one.
        timeShiftHandler.onUriChanged(uri.toString());
        return timeShiftHandler.isAccepted();
    }

    @Override
    public Uri getTimeShiftUri(long startTime, long endTime) {
        // Times are epoch milliseconds, as Date expects. The range is set on the handler before
        // buildUri is called.
        Date startTimeDate = new Date(startTime);
        Date endTimeDate = new Date(endTime);
        timeShiftHandler.setTimeRange(startTimeDate, endTimeDate);
        String mediaUri = timeShiftHandler.buildUri(timeShiftHandler.getBaseUri());
        // A null or empty result from buildUri becomes null instead of a parsed empty Uri.
        if (TextUtils.isEmpty(mediaUri)) {
            return null;
        }

        return Uri.parse(mediaUri);
    }
}
