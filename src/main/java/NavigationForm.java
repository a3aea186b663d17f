/*
 * Shows the current trip as text and gauges instead of a map: step description, step and trip
 * progress, time passed and left, and how far the trip runs behind or ahead. It is built from a
 * NavigationCanvas, reusing that canvas's step times and ticker, and points the ticker at itself.
 * Each tick recomputes the current step from the saved start time, in the same forward or backward
 * walk the canvas uses. Suspend, resume and a switch back to the map are handled here; all other
 * commands go to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class NavigationForm
    extends Form
    implements CommandListener, Runnable
{
    TripMate midlet;
    Trip route;
    NavigationCanvas mapCanvas;

    Gauge stepGauge;
    Gauge tripGauge;

    StringItem stepName;

    StringItem stepElapsed;
    StringItem tripElapsed;

    StringItem stepRemaining;
    StringItem tripRemaining;

    StringItem tripLag;

    /**
     * Trip duration in seconds, also the starting maximum of both gauges.
     */
    int totalTime;
    /**
     * Set once the end is reached, so the end-of-trip updates happen a single time.
     */
    boolean ended;

    NavigationForm(NavigationCanvas mapCanvas) {
        super("Navigating");
        this.midlet = mapCanvas.midlet;
        this.route = mapCanvas.trip;
        this.mapCanvas = mapCanvas;
        totalTime = route.getDuration();
        stepName = new StringItem(null, route.name);
        stepGauge = new Gauge("Step progress", false, totalTime, 0);
        stepElapsed = new StringItem("Step time passed", "");
        stepRemaining = new StringItem("Step time left", "");
        tripGauge = new Gauge("Trip progress", false, totalTime, 0);
        tripElapsed = new StringItem("Trip time passed", "");
        tripRemaining = new StringItem("Trip time left", "");
        tripLag = new StringItem("Trip lag", "");
        append(stepName);
        append(stepGauge);
        append(stepElapsed);
        append(stepRemaining);
        append(tripGauge);
        append(tripElapsed);
        append(tripRemaining);
        append(tripLag);
        // From here each timer tick updates this form rather than the map.
        mapCanvas.ticker.setTask(this);
        setCommandListener(this);
        // When opened after the trip has ended, the form starts in its finished state, with full
        // gauges and only Back offered.
        int elapsed = (int)(System.currentTimeMillis()/1000) - midlet.state.startTime;
        if (midlet.state.pausedAt == 0) {
            if (elapsed < totalTime) {
                addCommand(TripMate.suspendCommand);
                addCommand(TripMate.nextCommand);
                addCommand(TripMate.stopCommand);
            } else {
                addCommand(TripMate.backCommand);
                stepGauge.setValue(stepGauge.getMaxValue());
                tripGauge.setValue(totalTime);
                showTrip(totalTime);
            }
        } else {
            addCommand(TripMate.resumeCommand);
            addCommand(TripMate.stopCommand);
        }
        addCommand(TripMate.graphicCommand);
        addCommand(TripMate.quitCommand);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Fills the step fields for step stepNo; stepElapsed is the seconds already spent within that
     * step.
     */
    void showStep(int stepNo, int tripElapsed, int stepElapsed) {
        TripPoint point = route.points[stepNo];
        stepName.setText(point.description);
        // The step gauge's maximum is reset to this step's length, so the same gauge measures
        // whichever step is current.
        stepGauge.setMaxValue(mapCanvas.stepTimes[stepNo]);
        stepGauge.setValue(stepElapsed);
        this.stepElapsed.setText(DataCodec.formatDuration(stepElapsed));
        stepRemaining.setText(DataCodec.formatDuration(mapCanvas.stepTimes[stepNo] - stepElapsed));
        tripGauge.setValue(tripElapsed);
        showTrip(tripElapsed);
    }

    /**
     * Updates the trip-wide texts; tripLag compares tripOffset with startTime, which Resume moves
     * later and Next moves earlier.
     */
    void showTrip(int tripElapsed) {
        // With tripElapsed equal to now minus startTime, this shows now minus tripOffset, so
        // pauses and skips count in the time passed.
        this.tripElapsed.setText(DataCodec.formatDuration(tripElapsed - midlet.state.tripOffset + midlet.state.startTime));
        this.tripRemaining.setText(DataCodec.formatDuration(totalTime - tripElapsed));
        // A startTime after tripOffset is shown as lag, otherwise as advance. Example: tripOffset
        // 1000 and startTime 1060 show a lag of 60 seconds.
        if (midlet.state.tripOffset < midlet.state.startTime) {
            tripLag.setLabel("Trip lag");
            tripLag.setText(DataCodec.formatDuration(midlet.state.startTime - midlet.state.tripOffset));
        } else {
            tripLag.setLabel("Trip advance");
            tripLag.setText(DataCodec.formatDuration(midlet.state.tripOffset - midlet.state.startTime));
        }
    }

    /**
     * Ticker callback: does nothing while paused, otherwise shows the current step or, at the end,
     * switches to the finished state once.
     */
    public void run() {
        if (midlet.state.pausedAt != 0) {
            return;
        }
        int tripElapsed = (int)(System.currentTimeMillis()/1000) - midlet.state.startTime;
        if (tripElapsed < totalTime) {
            int elapsed = tripElapsed;
            int[] stepTimes = mapCanvas.stepTimes;
            if (midlet.state.mode == TripMate.navigationMode) {
                for (int i = 0; i < stepTimes.length; i++) {
                    int time = stepTimes[i];
                    if (elapsed <= time) {
                        showStep(i, tripElapsed, elapsed);
                        break;
                    }
                    elapsed -= time;
                }
            } else {
                // Backward mode looks for the step from the last one, matching the canvas's
                // reversed walk.
                for (int i = stepTimes.length; --i >= 0; ) {
                    int time = stepTimes[i];
                    if (elapsed <= time) {
                        showStep(i, tripElapsed, elapsed);
                        break;
                    }
                    elapsed -= time;
                }
            }
        } else if (!ended) {
            // Stopping the canvas's timer ends the ticks for both views.
            mapCanvas.stopTimer();
            ended = true;
            setTitle("End of trip");
            removeCommand(TripMate.stopCommand);
            removeCommand(TripMate.suspendCommand);
            removeCommand(TripMate.nextCommand);
            addCommand(TripMate.backCommand);
            stepGauge.setValue(stepGauge.getMaxValue());
            tripGauge.setValue(totalTime);
            showTrip(totalTime);
        }
    }

    /**
     * Adds title changes to suspend and resume, switches back to the map, and passes everything
     * else to the canvas handler.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == TripMate.suspendCommand) {
            setTitle("Suspended");
            midlet.state.pausedAt = (int)(System.currentTimeMillis()/1000);
            midlet.saveState();
            removeCommand(TripMate.suspendCommand);
            removeCommand(TripMate.nextCommand);
            addCommand(TripMate.resumeCommand);
        } else if (cmd == TripMate.resumeCommand) {
            setTitle("Navigating");
            midlet.state.startTime += ((int)(System.currentTimeMillis()/1000) - midlet.state.pausedAt);
            midlet.state.pausedAt = 0;
            midlet.saveState();
            removeCommand(TripMate.resumeCommand);
            addCommand(TripMate.suspendCommand);
            addCommand(TripMate.nextCommand);
        } else if (cmd == TripMate.graphicCommand) {
            Display.getDisplay(midlet).setCurrent(mapCanvas);
            // The ticker is pointed back at the canvas so the map animates again.
            mapCanvas.ticker.setTask(mapCanvas);
        } else {
            mapCanvas.commandAction(cmd, screen);
        }
    }
}
