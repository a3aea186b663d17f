/*
 * Animates progress along a stored trip on a canvas. The constructor turns the trip's points into
 * a scaled polyline of screen vertices, with a duration and absolute heading for each step. It
 * then schedules a ticker every second. On each tick, run() turns the seconds elapsed since the
 * saved start time into a marker position, interpolated along the current step, and repaints the
 * area the marker crossed. Suspend, resume and skip work by editing the saved start and pause
 * times, so this canvas and the text form that borrows its ticker read one clock. Navigation mode
 * travels the path forward; any other mode travels it backward.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class NavigationCanvas
    extends Canvas
    implements CommandListener, Runnable
{
    TripMate midlet;
    Trip trip;
    /**
     * Current marker centre in screen pixels. It is 0 until a tick computes a position, and run()
     * checks posX for 0 to tell whether a position exists yet.
     */
    int posX, posY;
    /**
     * Index 0..3 into TripMate.directionImages; while paused, run() advances it each tick so the
     * icon spins.
     */
    int heading;
    /**
     * Screen vertices of the path, one more than the trip has points; vertex i+1 is where step i
     * ends and vertex 0 is the start.
     */
    int[] pathX, pathY;
    /**
     * Seconds spent on each step: the gap between consecutive point times, with the first gap
     * measured from the trip's start time.
     */
    int[] stepTimes;
    byte[] stepDirs;
    int totalTime;
    Timer timer;
    /**
     * Task on the shared timer; its target is switched between this canvas and NavigationForm, so
     * one view updates per tick.
     */
    RunnableTask ticker;
    Displayable returnScreen;
    /**
     * Set once the end is reached, so the end-of-trip command swap happens a single time.
     */
    boolean finished;

    static final int MARKER_RADIUS = 4;
    static final int MARKER_SIZE = 8;
    static final int RED = 0x00ff0000;
    static final int GREEN = 0x0000ff00;
    static final int BLUE = 0x000000ff;
    static final int WHITE = 0x00ffffff;
    static final int BLACK = 0x00000000;

    /**
     * Called by the ticker once a second: finds the elapsed trip time, picks the end point, a
     * paused spin or an interpolated position, and requests a repaint of the crossed area.
     */
    public void run() {
        int oldPosX = posX;
        int oldPosY = posY;
        int tripElapsed;
        // While paused, elapsed time is frozen at the pause instant, so the marker stays where it
        // stopped.
        if (midlet.state.pausedAt != 0) {
            tripElapsed = midlet.state.pausedAt - midlet.state.startTime;
        } else {
            tripElapsed = (int)(System.currentTimeMillis()/1000) - midlet.state.startTime;
        }
        // Past the total duration, the marker snaps to the destination vertex instead of
        // interpolating.
        if (tripElapsed >= totalTime) {
            if (midlet.state.mode == TripMate.navigationMode) {
                // Mode 2, navigationMode, runs the path forward and ends at the last vertex. Any
                // other mode runs it backward and ends at the first vertex.
                posX = pathX[pathX.length-1];
                posY = pathY[pathY.length-1];
            } else {
                posX = pathX[0];
                posY = pathY[0];
            }
            if (!finished) {
                stopTimer();
                removeCommand(TripMate.stopCommand);
                removeCommand(TripMate.suspendCommand);
                removeCommand(TripMate.nextCommand);
                addCommand(TripMate.backCommand);
                finished = true;
            }
        } else if (midlet.state.pausedAt != 0 && posX != 0) {
            heading = (heading + 1) & 3;
        } else if (midlet.state.mode == TripMate.navigationMode) {
            // Subtracts whole step durations until the remainder fits a step, then moves that
            // fraction of the way from vertex i to i+1. Example: stepTimes {10, 20} and 15 s
            // elapsed leave 5 s in step 1, a quarter of the way along.
            for (int i = 0; i < stepTimes.length; i++) {
                int time = stepTimes[i];
                if (tripElapsed <= time) {
                    posX = pathX[i] + (pathX[i+1] - pathX[i])*tripElapsed/time;
                    posY = pathY[i] + (pathY[i+1] - pathY[i])*tripElapsed/time;
                    heading = stepDirs[i];
                    break;
                }
                tripElapsed -= time;
            }
        } else {
            // Backward travel walks the steps from the last one and interpolates from vertex i+1
            // toward i; XOR with 2 reverses the heading, since NORTH 0 and SOUTH 2, and EAST 1 and
            // WEST 3, differ only in bit 1.
            for (int i = stepTimes.length; --i >= 0; ) {
                int time = stepTimes[i];
                if (tripElapsed <= time) {
                    posX = pathX[i+1] + (pathX[i]-pathX[i+1])*tripElapsed/time;
                    posY = pathY[i+1] + (pathY[i]-pathY[i+1])*tripElapsed/time;
                    heading = stepDirs[i] ^ 2;
                    break;
                }
                tripElapsed -= time;
            }
        }
        // The dirty rectangle spans both marker centres, grown by the marker size. Example: moving
        // from (10,20) to (13,20) repaints (6,16) with size 11 by 8, covering both discs of radius
        // 4.
        int minX, minY, w, h;
        if (posX < oldPosX) {
            minX = posX;
            w = oldPosX - posX;
        } else {
            minX = oldPosX;
            w = posX - oldPosX;
        }
        if (posY < oldPosY) {
            minY = posY;
            h = oldPosY - posY;
        } else {
            minY = oldPosY;
            h = posY - oldPosY;
        }
        repaint(minX - MARKER_RADIUS, minY - MARKER_RADIUS,
                w + MARKER_SIZE, h + MARKER_SIZE);
    }

    /**
     * Makes two passes over the points: the first finds the bounding box of the raw path in
     * seconds of travel, the second stores the scaled vertices, step times and headings; it then
     * starts the ticker and shows itself.
     */
    NavigationCanvas(Trip trip, TripMate midlet, Displayable returnScreen) {
        this.midlet = midlet;
        this.trip = trip;
        this.returnScreen = returnScreen;
        int posX = 0, posY = 0;
        int maxX = 0, minX = 0;
        int maxY = 0, minY = 0;
        int timestamp = trip.startTime;
        int newDirection = 0;
        // Each step moves one unit per second in its heading, and the running extremes give the
        // bounding box; both start at 0 because the path begins at the origin.
        for (int i = 0; i < trip.points.length; i++) {
            int time = trip.points[i].time - timestamp;
            // Point directions are relative turns, so the heading accumulates modulo 4. Example:
            // EAST (1) plus a turn of 3 gives (1+3)&3 = 0, NORTH.
            newDirection = (newDirection + trip.points[i].direction) & 3;
            switch (newDirection) {
            case TripState.DIRECTION_NORTH:
                posY -= time;
                if (posY < minY) {
                    minY = posY;
                }
                break;
            case TripState.DIRECTION_SOUTH:
                posY += time;
                if (posY > maxY) {
                    maxY = posY;
                }
                break;
            case TripState.DIRECTION_WEST:
                posX -= time;
                if (posX < minX) {
                    minX = posX;
                }
                break;
            case TripState.DIRECTION_EAST:
                posX += time;
                if (posX > maxX) {
                    maxX = posX;
                }
                break;
            }
            timestamp += time;
        }
        // The +1 keeps w and h at least 1, so the scale divisions cannot divide by zero.
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        // 8.8 fixed-point scale that fits the whole path on the screen
        int xScale = ((screenWidth - MARKER_SIZE) << 8)/w;
        // Example: a 176-pixel-wide screen and w 101 give xScale (168<<8)/101 = 425, about 1.66
        // pixels per second.
        int yScale = ((screenHeight - MARKER_SIZE) << 8)/h;
        // The smaller factor is used on both axes, which keeps the route's shape and fits the
        // longer side.
        int scale = xScale < yScale ? xScale : yScale;
        // The origin shifts so minX lands exactly on MARKER_RADIUS, leaving room for the marker at
        // the edge; a path with no extent on an axis is centred on it instead.
        int x0 = w == 1 ? screenWidth/2 : MARKER_RADIUS - ((minX*scale) >> 8);
        int y0 = h == 1 ? screenHeight/2 : MARKER_RADIUS - ((minY*scale) >> 8);
        pathX = new int[trip.points.length+1];
        pathY = new int[trip.points.length+1];
        stepTimes = new int[trip.points.length];
        stepDirs = new byte[trip.points.length];
        totalTime = trip.getDuration();
        newDirection = 0;
        posX = 0;
        posY = 0;
        timestamp = trip.startTime;
        pathX[0] = x0;
        pathY[0] = y0;
        // Repeats the first walk with the same start values, so vertex positions match the
        // bounding box used for the scale.
        for (int i = 0; i < trip.points.length; i++) {
            int time = trip.points[i].time - timestamp;
            newDirection = (newDirection + trip.points[i].direction) & 3;
            stepDirs[i] = (byte)newDirection;
            stepTimes[i] = time;
            switch (stepDirs[i]) {
            case TripState.DIRECTION_NORTH:
                posY -= time;
                break;
            case TripState.DIRECTION_SOUTH:
                posY += time;
                break;
            case TripState.DIRECTION_WEST:
                posX -= time;
                break;
            case TripState.DIRECTION_EAST:
                posX += time;
                break;
            }
            timestamp += time;
            pathX[i+1] = x0 + ((scale*posX) >> 8);
            pathY[i+1] = y0 + ((scale*posY) >> 8);
        }
        timer = new Timer();
        ticker = new RunnableTask();
        ticker.setTask(this);
        // Zero delay makes the first tick place the marker at once.
        timer.schedule(ticker, 0, 1000);
        setCommandListener(this);
        // Suspend and Next are offered only while running and not yet past the end; Resume is
        // offered only when the saved state is paused.
        if (midlet.state.pausedAt != 0) {
            addCommand(TripMate.resumeCommand);
        } else {
            int elapsed = (int)(System.currentTimeMillis()/1000) - midlet.state.startTime;
            if (elapsed < totalTime) {
                addCommand(TripMate.suspendCommand);
                addCommand(TripMate.nextCommand);
            }
        }
        addCommand(TripMate.textCommand);
        addCommand(TripMate.stopCommand);
        addCommand(TripMate.quitCommand);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Nulling the field makes later calls from run(), Stop or the form do nothing.
     */
    void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Fills the clip area white, redraws the whole polyline, then draws the end-of-trip disc or
     * the destination arrow and the moving icon.
     */
    protected void paint(Graphics g) {
        g.setColor(WHITE);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(BLUE);
        for (int i = 1; i < pathX.length; i++) {
            g.drawLine(pathX[i-1], pathY[i-1], pathX[i], pathY[i]);
        }
        if (finished) {
            g.setColor(RED);
            // When finished, the marker is a red disc of diameter MARKER_SIZE - 2 centred on the
            // final position.
            g.fillArc(posX - MARKER_RADIUS + 1, posY - MARKER_RADIUS + 1, MARKER_SIZE - 2, MARKER_SIZE - 2, 0, 360);
        } else {
            int x, y;
            int direction;
            // The arrowhead sits at the vertex the trip travels to: the last vertex along the last
            // heading forward, or the first vertex with the first heading reversed backward.
            if (midlet.state.mode == TripMate.navigationMode) {
                x = pathX[pathX.length-1];
                y = pathY[pathY.length-1];
                direction = stepDirs[stepDirs.length-1];
            } else {
                x = pathX[0];
                y = pathY[0];
                direction = stepDirs[0] ^ 2;
            }
            // Each case draws two short strokes back from the tip, opposite the heading; NORTH,
            // for example, runs both strokes down and outward, so the head points up.
            switch (direction) {
            case TripState.DIRECTION_NORTH:
                g.drawLine(x, y, x - MARKER_RADIUS + 1, y + MARKER_RADIUS - 1);
                g.drawLine(x, y, x + MARKER_RADIUS - 1, y + MARKER_RADIUS - 1);
                break;
            case TripState.DIRECTION_SOUTH:
                g.drawLine(x, y, x - MARKER_RADIUS + 1, y - MARKER_RADIUS + 1);
                g.drawLine(x, y, x + MARKER_RADIUS - 1, y - MARKER_RADIUS + 1);
                break;
            case TripState.DIRECTION_WEST:
                g.drawLine(x, y, x + MARKER_RADIUS - 1, y - MARKER_RADIUS + 1);
                g.drawLine(x, y, x + MARKER_RADIUS - 1, y + MARKER_RADIUS - 1);
                break;
            case TripState.DIRECTION_EAST:
                g.drawLine(x, y, x - MARKER_RADIUS + 1, y - MARKER_RADIUS + 1);
                g.drawLine(x, y, x - MARKER_RADIUS + 1, y + MARKER_RADIUS - 1);
                break;
            }
            // The heading image is centred on the marker position.
            g.drawImage(TripMate.directionImages[heading], posX, posY, Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    /**
     * Dispatches the canvas's commands; NavigationForm forwards quit, stop, back and next here as
     * well.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == TripMate.quitCommand) {
            midlet.quit();
        } else if (cmd == TripMate.stopCommand || cmd == TripMate.backCommand) {
            // Stopping resets mode to 0 and clears any pause before saving.
            midlet.state.mode = 0;
            midlet.state.pausedAt = 0;
            midlet.saveState();
            stopTimer();
            Display.getDisplay(midlet).setCurrent(midlet.tripList);
        } else if (cmd == TripMate.suspendCommand) {
            // The pause instant is saved in whole seconds, the same unit as startTime.
            midlet.state.pausedAt = (int)(System.currentTimeMillis()/1000);
            midlet.saveState();
            removeCommand(TripMate.suspendCommand);
            removeCommand(TripMate.nextCommand);
            addCommand(TripMate.resumeCommand);
        } else if (cmd == TripMate.resumeCommand) {
            // Resuming moves startTime later by the length of the pause, so elapsed time continues
            // where it stopped. Example: start 1000, paused at 1100, resumed at 1160 gives start
            // 1060 and elapsed 100 again.
            midlet.state.startTime += ((int)(System.currentTimeMillis()/1000) - midlet.state.pausedAt);
            midlet.state.pausedAt = 0;
            midlet.saveState();
            removeCommand(TripMate.resumeCommand);
            addCommand(TripMate.suspendCommand);
            addCommand(TripMate.nextCommand);
        } else if (cmd == TripMate.nextCommand) {
            // Skip moves startTime earlier by what remains of the current step, so elapsed lands
            // on that step's end. Example: stepTimes {10, 20} at 15 s leaves 5 s into step 1,
            // startTime drops by 15 and elapsed becomes 30.
            int elapsed = (int)(System.currentTimeMillis()/1000) - midlet.state.startTime;
            if (midlet.state.mode == TripMate.navigationMode) {
                for (int i = 0; i < stepTimes.length; i++) {
                    int time = stepTimes[i];
                    if (elapsed <= time) {
                        midlet.state.startTime -= (time - elapsed);
                        midlet.saveState();
                        break;
                    }
                    elapsed -= time;
                }
            } else {
                for (int i = stepTimes.length; --i >= 0; ) {
                    int time = stepTimes[i];
                    if (elapsed <= time) {
                        midlet.state.startTime -= (time - elapsed);
                        midlet.saveState();
                        break;
                    }
                    elapsed -= time;
                }
            }
        } else if (cmd == TripMate.textCommand) {
            // Opens the text view, which takes over the ticker.
            new NavigationForm(this);
        }
    }
}
