/*
 * Checks the rules below the screens: DataCodec's int, text and duration coding, how loading joins
 * point records to trips, and the geometry and timing of NavigationCanvas. map builds a trip in
 * memory with cumulative point times, sets the run's mode and start time on app.state directly and
 * builds the canvas with its timer stopped, so only Host.tick or a direct run call moves the
 * marker. The @After method and each call of map end the previous MIDlet before another starts.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: the record codec and layouts, the map's geometry and the run's timing. */
public class RulesTest {
    TripMate app;

    @After
    public void stop() {
        Host.stop(app);
    }

    /** Starts TripMate and opens the map of a trip made of the turns and step seconds given. */
    NavigationCanvas map(int mode, int[] directions, int[] seconds) {
        // A test may call map more than once, so the MIDlet of the last call is ended first.
        Host.stop(app);
        app = Host.start();
        Trip trip = new Trip("Map", 0);
        trip.points = new TripPoint[directions.length];
        for (int i = 0, time = 0; i < directions.length; i++) {
            // Times add up, so steps of {1000, 1000} give points at 1000 and 2000 s from a start
            // of 0.
            time += seconds[i];
            trip.points[i] = new TripPoint(0, directions[i], "", time);
        }
        // Mode 2 runs from the first point and 3 from the last, as navigateCommand and
        // navigateBackCommand set.
        app.state.mode = mode;
        app.state.startTime = Host.now();
        NavigationCanvas map = new NavigationCanvas(trip, app, app.tripList);
        map.stopTimer();
        return map;
    }

    @Test
    public void codecKeepsSignsAndTextAndFormatsDurations() {
        byte[] buf = new byte[4];
        // A negative value must come back with its sign.
        DataCodec.writeInt(buf, 0, -2);
        assertEquals(-2, DataCodec.readInt(buf, 0));
        // Each byte here has a different high-bit pattern, so a wrongly signed byte would change
        // the result.
        DataCodec.writeInt(buf, 0, 0x7F80FF80);
        assertEquals(0x7F80FF80, DataCodec.readInt(buf, 0));
        // Text outside ASCII must survive the UTF byte form.
        String text = "Straße → 北";
        byte[] utf = DataCodec.toUtfBytes(text);
        assertEquals(text, DataCodec.readUtfString(utf, 0, utf.length));
        // 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", DataCodec.formatDuration(3725));
        // 90061 s is 1 day plus 1 h 1 min 1 s; with days the seconds are left out.
        assertEquals("1 01:01", DataCodec.formatDuration(90061));
    }

    @Test
    public void loadJoinsPointsToTheTripBeforeThem() throws Exception {
        Host.clearFileStore();
        app = Host.start("file");
        Trip first = new Trip("First", 100);
        app.addTrip(first);
        app.addPoint(new TripPoint(first.recordId, TripMate.rightDirection, "a", 110));
        // A trip with no points, which loading leaves out of the list.
        app.addTrip(new Trip("Empty", 120));
        Trip last = new Trip("Last", 130);
        app.addTrip(last);
        for (int i = 0; i < 40; i++) {
            // i & 3 cycles the four directions.
            TripPoint point = new TripPoint(last.recordId, i & 3, "p" + i, 140 + i);
            app.addPoint(point);
            if (i == 5) {
                // Deleting the sixth point leaves 39 and shifts "p6" to index 5.
                app.deletePoint(point);
            }
        }
        app.quit();

        app = Host.start("file");
        assertEquals(2, app.trips.size());
        Trip trip = (Trip)app.trips.elementAt(0);
        assertEquals("First", trip.name);
        assertEquals(100, trip.startTime);
        assertEquals(1, trip.points.length);
        assertEquals(TripMate.rightDirection, trip.points[0].direction);
        assertEquals("a", trip.points[0].description);
        assertEquals(110, trip.points[0].time);
        trip = (Trip)app.trips.elementAt(1);
        assertEquals("Last", trip.name);
        assertEquals(39, trip.points.length);
        assertEquals("p6", trip.points[5].description);
        assertEquals("p39", trip.points[38].description);
        assertEquals(1 + 2 + 1 + 39, app.store.getNumRecords());
    }

    @Test
    public void mapFitsThePathToTheScreenAndCentresAStillAxis() {
        // The 8.8 fixed-point scale may leave a few pixels of the screen unused.
        NavigationCanvas map = map(2, new int[] {TripMate.forwardDirection}, new int[] {1000});
        // One forward step is vertical, so the height alone bounds the scale.
        int side = map.getHeight() - NavigationCanvas.MARKER_SIZE;
        // A path with no width is centred on that axis.
        assertEquals(map.getWidth()/2, map.pathX[0]);
        assertEquals(map.getWidth()/2, map.pathX[1]);
        assertEquals(NavigationCanvas.MARKER_RADIUS, map.pathY[1]);
        assertTrue(map.pathY[0] <= map.getHeight() - NavigationCanvas.MARKER_RADIUS);
        assertEquals(side, map.pathY[0] - map.pathY[1], side/25);

        // Left then left goes west and then south, so the start is top right and the last point
        // bottom left.
        map = map(2, new int[] {TripMate.leftDirection, TripMate.leftDirection}, Host.TWO_STEPS);
        // The smaller side bounds both axes, so the two equal steps stay equal on screen.
        side = Math.min(map.getWidth(), map.getHeight()) - NavigationCanvas.MARKER_SIZE;
        assertEquals(NavigationCanvas.MARKER_RADIUS, map.pathX[1]);
        assertEquals(NavigationCanvas.MARKER_RADIUS, map.pathY[0]);
        assertTrue(map.pathX[0] <= map.getWidth() - NavigationCanvas.MARKER_RADIUS);
        assertTrue(map.pathY[2] <= map.getHeight() - NavigationCanvas.MARKER_RADIUS);
        assertEquals(side, map.pathX[0] - map.pathX[1], side/25);
        assertEquals(side, map.pathY[2] - map.pathY[1], side/25);
    }

    @Test
    public void markerCrossesStepsAndEndsAtTheStart() {
        NavigationCanvas map = map(2, Host.TWO_TURNS, Host.TWO_STEPS);
        // 1000 s is the end of the first step, vertex 1.
        Host.tick(app, map, 1000);
        assertEquals(map.pathX[1], map.posX);
        assertEquals(map.pathY[1], map.posY);

        map = map(3, Host.TWO_TURNS, Host.TWO_STEPS);
        // Back, the last step takes 1000 s and then 250 s of the first remain, a quarter of the
        // way from vertex 1 to the start, heading south against the forward north.
        Host.tick(app, map, 1250);
        assertEquals(map.pathX[1], map.posX);
        assertEquals(map.pathY[1] + (map.pathY[0] - map.pathY[1])/4, map.posY, 1);
        assertEquals(TripState.DIRECTION_SOUTH, map.heading);
        Host.tick(app, map, 2000);
        assertTrue(map.finished);
        assertEquals(map.pathX[0], map.posX);
        assertEquals(map.pathY[0], map.posY);
    }

    @Test
    public void pausedSecondsDoNotCount() throws Exception {
        NavigationCanvas map = map(2, Host.TWO_TURNS, Host.TWO_STEPS);
        Host.tick(app, map, 100);
        int x = map.posX, y = map.posY;
        map.commandAction(TripMate.suspendCommand, map);
        assertTrue(Host.commands(map).contains(TripMate.resumeCommand));
        assertFalse(Host.commands(map).contains(TripMate.nextCommand));
        // Moving both times back 60 s acts as 60 s spent paused.
        app.state.pausedAt -= 60;
        app.state.startTime -= 60;
        // While paused, run leaves the marker where it was.
        map.run();
        assertEquals(x, map.posX);
        assertEquals(y, map.posY);
        map.commandAction(TripMate.resumeCommand, map);
        assertEquals(0, app.state.pausedAt);
        // Resume shifts the start so elapsed stays 100 s, within 1 s of clock turn.
        assertEquals(Host.now() - 100, app.state.startTime, 1);
        assertTrue(Host.commands(map).contains(TripMate.suspendCommand));
        assertTrue(Host.commands(map).contains(TripMate.nextCommand));
    }

    @Test
    public void nextGoesToTheEndOfTheStepForwardAndBack() {
        for (int mode = 2; mode <= 3; mode++) {
            NavigationCanvas map = map(mode, Host.TWO_TURNS, Host.TWO_STEPS);
            // 300 s into the first step.
            app.state.startTime = Host.now() - 300;
            // With equal steps the end of the current step is vertex 1 in both directions.
            map.commandAction(TripMate.nextCommand, map);
            map.run();
            assertEquals(map.pathX[1], map.posX);
            assertEquals(map.pathY[1], map.posY);
        }
    }

    @Test
    public void textShowsLagAfterAPauseAndAdvanceAfterNext() {
        NavigationForm text = new NavigationForm(map(2, Host.TWO_TURNS, Host.TWO_STEPS));
        app.state.tripOffset = 1000;
        app.state.startTime = 1060;
        // With the start 60 s past tripOffset the elapsed time shows 100 + 60 = 160 s and a lag of
        // 60 s.
        text.showTrip(100);
        assertEquals("00:02:40", text.tripElapsed.getText());
        assertEquals("Trip lag", text.tripLag.getLabel());
        assertEquals("00:01:00", text.tripLag.getText());
        // With the start 60 s before tripOffset it shows 100 - 60 = 40 s, and the label turns to
        // advance.
        app.state.startTime = 940;
        text.showTrip(100);
        assertEquals("00:00:40", text.tripElapsed.getText());
        assertEquals("Trip advance", text.tripLag.getLabel());
        assertEquals("00:01:00", text.tripLag.getText());
    }
}
