/*
 * Drives a set-top box front panel through STBHandler, showing either a caller-supplied string or
 * a clock that repaints once per minute. The constructor checks the manufacturer and whether the
 * handler library is present, then opens the handler's connection, and when that opens refresh()
 * repaints whichever mode is current. Every panel write is posted to one Handler, and each queued
 * write checks the shared connected flag when it runs, so writes made while disconnected are
 * skipped rather than kept. Text mode and clock mode exclude each other: choosing one cancels or
 * supersedes the other's pending tick.
 */
package tv.caldalin.framework.frontpanel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

import tv.justek.stbhandler.STBHandler;

public class FrontPanelController {

    /**
     * Null on unsupported devices; isReady tests it, and every public method returns before
     * touching it or the other two null fields.
     */
    private final STBHandler stbHandler;
    private final Handler handler;
    /**
     * One shared Runnable instance, so removeCallbacks in cancelClock can find and remove a
     * pending tick; the text lambdas in postText are fresh objects and can't be cancelled this
     * way.
     */
    private final Runnable clockTick;

    /**
     * Written by the connection callbacks and read by queued ticks; false until onOpen and again
     * after onClose.
     */
    private boolean connected;
    private boolean clockShown;
    /**
     * Null shows as an empty panel; see onTextTick.
     */
    private String panelText;

    public FrontPanelController(Context context, String manufacturer) {
        // On an unsupported device all handles stay null and no connection is attempted.
        if (!isSupported(manufacturer)) {
            Log.i("JustekStbHandler", "Not supported on that device");
            stbHandler = null;
            handler = null;
            clockTick = null;
            return;
        }

        stbHandler = new STBHandler(context);
        // Handler() binds to the constructing thread's Looper, so this constructor must run on a
        // Looper thread and all ticks run there.
        handler = new Handler();
        clockTick = () -> onClockTick();
        connected = false;
        clockShown = false;
        panelText = null;
        Log.i("JustekStbHandler", "start connection");
        stbHandler.startDSConnection(new STBHandler.OnDSConnectionChangeCallback() {
            @Override
            public void onOpen() {
                Log.i("JustekStbHandler", "Connected successfully");
                connected = true;
                // Repaints the current mode, since any writes queued before the connection opened
                // were skipped.
                FrontPanelController.this.refresh();
            }

            @Override
            public void onClose(int code) {
                Log.i("JustekStbHandler", "Disconnected unexpectedly");
                // Pending clock ticks keep rescheduling while disconnected; they only skip the
                // panel write until onOpen sets this again.
                connected = false;
            }

            @Override
            public void onException(Exception e) {
                Log.e("JustekStbHandler", "Exception in stb handler connector", e);
            }
        });
    }

    public boolean isReady() {
        return stbHandler != null;
    }

    public void refresh() {
        if (!isReady()) {
            return;
        }

        // Nothing is repainted yet; onOpen calls refresh again once connected.
        if (!connected) {
            return;
        }

        if (clockShown) {
            postClock();
        } else {
            postText();
        }
    }

    public void setPanelText(String text) {
        if (!isReady()) {
            return;
        }

        panelText = text;
        // Stops the minute tick so it can't overwrite the text on its next run.
        cancelClock();
        clockShown = false;
        postText();
    }

    /**
     * Clears any stored text, so show=false cancels the pending tick, as setPanelText does, then
     * posts an empty string and blanks the panel.
     */
    public void setClockShown(boolean show) {
        if (!isReady()) {
            return;
        }

        panelText = null;
        clockShown = show;
        if (!show) {
            cancelClock();
            postText();
        } else {
            postClock();
        }
    }

    public void openHdmi() {
        if (!isReady()) {
            return;
        }

        if (!connected) return;
        Log.d("JustekStbHandler", "Call STBHandler::openHdmiOutput ...");
        stbHandler.openHdmiOutput();
        Log.d("JustekStbHandler", "STBHandler::openHdmiOutput DONE");
    }

    public void closeHdmi() {
        if (!isReady()) {
            return;
        }

        if (!connected) return;
        Log.d("JustekStbHandler", "Call STBHandler::closeHdmiOutput ...");
        stbHandler.closeHdmiOutput();
        Log.d("JustekStbHandler", "STBHandler::closeHdmiOutput DONE");
    }

    public void standbyCec() {
        if (!isReady()) {
            return;
        }

        if (!connected) return;
        Log.d("JustekStbHandler", "Call STBHandler::cecStandby ...");
        stbHandler.cecStandby();
        Log.d("JustekStbHandler", "STBHandler::cecStandby DONE");
    }

    public void activateCec() {
        if (!isReady()) {
            return;
        }

        if (!connected) return;
        Log.d("JustekStbHandler", "Call STBHandler::cecActive ...");
        stbHandler.cecActive();
        Log.d("JustekStbHandler", "STBHandler::cecActive DONE");
    }

    /**
     * Only cancels the tick; clockShown stays true, so a later refresh() restarts the clock.
     */
    public void stopClock() {
        if (!isReady()) {
            return;
        }

        cancelClock();
    }

    private static boolean isSupported(String manufacturer) {
        // Exact, case-sensitive match on the manufacturer string; a null argument gives false.
        if (!"Justek".equals(manufacturer)) {
            return false;
        }

        // The handler library may be absent at runtime, so its presence is probed by reflection
        // before any STBHandler is created.
        try {
            return Class.forName("tv.justek.stbhandler.STBHandler") != null;
        } catch (ClassNotFoundException e) {
            // no library included
            Log.i("JustekStbHandler", "No justek library included");
            return false;
        }
    }

    private void cancelClock() {
        handler.removeCallbacks(clockTick);
    }

    private void postClock() {
        handler.post(clockTick);
    }

    private void postText() {
        handler.post(() -> onTextTick());
    }

    private void onTextTick() {
        Log.d("JustekStbHandler", "Front clock text (" + panelText + ", connected=" + connected + ")");
        // Text posted before the connection opened is dropped here; onOpen's refresh() posts it
        // again.
        if (!connected) return;

        // After setClockShown(false) the text is null, so the panel is sent "".
        String text = panelText != null ? panelText : "";
        stbHandler.setPanelShowNum(text);
    }

    private void onClockTick() {
        Calendar calendar = Calendar.getInstance();

        // The time is read even when disconnected, because the seconds value still sets the next
        // delay.
        if (connected) {
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            stbHandler.setPanelShowTime(hours, minutes);
        }

        int seconds = calendar.get(Calendar.SECOND);
        Log.d("JustekStbHandler", "Front clock tick (seconds=" + seconds + ", connected=" + connected + ")");

        // update front panel again when the current minute is over
        cancelClock();
        // Removing first keeps exactly one tick queued even when postClock added another. The
        // delay lands 10 ms past the next minute: at 12:34:45 it is (60 - 45) * 1000 + 10 = 15010
        // ms, and at second 0 it is 60010 ms.
        handler.postDelayed(clockTick, (60 - seconds) * 1000 + 10);
    }
}
