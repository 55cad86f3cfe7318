package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

import tv.caldalin.smlexoplayer.datasource.timeshift.TimeShiftSource;

class TimeRangeUriResolver implements TimeShiftSource.UriResolver {

    private final Player.TimeShiftHandler player;

    TimeRangeUriResolver(Player.TimeShiftHandler player) {
        this.player = player;
    }

    @Override
    public boolean isUriAccepted(Uri uri) {
        // onUriChanged must run before isAccepted is read.
        player.onUriChanged(uri.toString());
        return player.isAccepted();
    }

    @Override
    public Uri getTimeShiftUri(long startTime, long endTime) {
        // Times are epoch milliseconds, as Date expects. The range is set on the player before
        // buildUri is called.
        Date startTimeDate = new Date(startTime);
        Date endTimeDate = new Date(endTime);
        player.setTimeRange(startTimeDate, endTimeDate);
        String mediaUri = player.buildUri(player.getBaseUri());
        // A null or empty result gives a null Uri.
        if (TextUtils.isEmpty(mediaUri)) {
            return null;
        }

        return Uri.parse(mediaUri);
    }
}
