/*
 * JUnit tests that drive TripMate through MicroEmulator's headless host, one job of the shared
 * list each, by giving commands to whatever screen is current and checking the screens that
 * follow, the list rows and the records left in the store. Each test puts the MIDlet it starts
 * into the field app, and the @After method quits it only if it is still the current MIDlet. Tests
 * on the file store clear it first and then restart the MIDlet to see what is restored. Map tests
 * go through navigate, which records a trip of two 1000 s steps, and then use Host.tick to fix the
 * elapsed seconds before checking the marker.
 */
import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, with TripMate running in MicroEmulator's headless host. */
public class JobsTest {
    /**
     * The MIDlet last started; a restart replaces it, so stop only ends the one a test left
     * running.
     */
    TripMate app;

    @After
    public void stop() {
        // Host.stop does nothing when the test already quit this MIDlet or never started one.
        Host.stop(app);
    }

    /** Paints the canvas into an image and reads the pixel at x, y. */
    static int pixel(NavigationCanvas map, int x, int y) {
        // The image has the canvas's own size, so the pathX and pathY coordinates can be read from
        // it directly.
        Image image = Image.createImage(map.getWidth(), map.getHeight());
        map.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so the value compares with 24-bit colours such as
        // NavigationCanvas.BLUE.
        return rgb[0] & 0xFFFFFF;
    }

    /** Selects the list's row and opens its "Trip" screen. */
    TripForm open(int row) {
        // The select command acts on the selected row, so the row is chosen first.
        app.tripList.setSelectedIndex(row, true);
        return (TripForm)Host.command(app, TripMate.selectCommand);
    }

    /** Starts TripMate, records a trip of two 1000 s steps and opens its map with the command given. */
    NavigationCanvas navigate(Command c) {
        app = Host.start();
        // Row 0 is this trip, the only one recorded since the memory store starts empty.
        Host.record(app, "Square", Host.TWO_TURNS, Host.TWO_STEPS);
        open(0);
        return (NavigationCanvas)Host.command(app, c);
    }

    @Test
    public void startListsTripsNewestFirstAndRestoresThem() throws Exception {
        // Without this, records from an earlier test or run would add trips and change the counts
        // checked below.
        Host.clearFileStore();
        app = Host.start("file");
        List list = (List)Host.current(app);
        assertEquals("TripMate", list.getTitle());
        // containsAll checks the four commands are present, in any order.
        assertTrue(Host.commands(list).containsAll(Arrays.asList(new Object[] {TripMate.quitCommand,
            TripMate.newCommand, TripMate.selectCommand, TripMate.deleteCommand})));
        Host.record(app, "Old", new int[] {TripMate.leftDirection}, new int[] {5});
        Host.record(app, "New", Host.TWO_TURNS, Host.TWO_STEPS);
        // A trip with no points costs one record; after the restart it is not listed and the store
        // holds one record fewer, so loading drops it.
        app.addTrip(new Trip("Empty", Host.now()));
        int records = app.store.getNumRecords();
        // give rather than command, because quitting shows no new screen to wait for.
        Host.give(app, TripMate.quitCommand);

        app = Host.start("file");
        assertEquals(2, app.tripList.size());
        // The newest trip takes row 0 of the list.
        assertEquals("New", app.tripList.getString(0));
        assertEquals("Old", app.tripList.getString(1));
        // The trips vector runs the other way, oldest first, so element 1 is "New", whose second
        // point was a right turn.
        Trip trip = (Trip)app.trips.elementAt(1);
        assertEquals(2, trip.points.length);
        assertEquals(TripMate.rightDirection, trip.points[1].direction);
        assertEquals("P2", trip.points[1].description);
        assertEquals(records - 1, app.store.getNumRecords());
        Host.give(app, TripMate.quitCommand);

        // A store file cut short cannot be read, and the start still opens the list.
        RandomAccessFile file = new RandomAccessFile(Host.store, "rw");
        // Cutting the file to 10 bytes leaves a store that cannot be read.
        file.setLength(10);
        file.close();
        app = Host.start("file");
        assertSame(app.tripList, Host.current(app));
    }

    @Test
    public void newTripGoesOnRowZeroAndOpensPointEntry() throws Exception {
        app = Host.start();
        Host.record(app, "First", Host.TWO_TURNS, Host.TWO_STEPS);
        TextBox box = (TextBox)Host.command(app, TripMate.newCommand);
        assertEquals("Trip description", box.getTitle());
        // Back from the name box returns to the list without adding a trip.
        assertSame(app.tripList, Host.command(app, TripMate.backCommand));
        box = (TextBox)Host.command(app, TripMate.newCommand);
        box.setString("Walk");
        // Entering the name stores the trip at once and opens entry of its first point.
        assertEquals("Trip point 1", Host.command(app, TripMate.enterCommand).getTitle());
        assertEquals("Walk", app.tripList.getString(0));
        assertEquals("First", app.tripList.getString(1));
        // A new trip is added at the end of the vector while it shows on row 0.
        Trip trip = (Trip)app.trips.lastElement();
        // Decoding the stored bytes again proves the name reached the store, not just the list.
        assertEquals("Walk", new Trip(trip.recordId, app.store.getRecord(trip.recordId)).name);
    }

    @Test
    public void enterStoresATimedPointAndFinishReturnsToTheList() throws Exception {
        app = Host.start();
        Host.command(app, TripMate.newCommand);
        NewPointForm form = (NewPointForm)Host.command(app, TripMate.enterCommand);
        ChoiceGroup directions = form.directionGroup;
        // Each of the four directions has its name and an image.
        for (int i = 0; i < 4; i++) {
            assertEquals(TripMate.directionNames[i], directions.getString(i));
            assertNotNull(directions.getImage(i));
        }
        // Finish is only offered once a point exists, so a trip cannot end with no points.
        assertFalse(Host.commands(form).contains(TripMate.finishCommand));
        directions.setSelectedIndex(TripMate.rightDirection, true);
        form.descriptionField.setString("Gate");
        // Taken before the point is stored, so the stored time must lie between this and the time
        // after.
        int before = Host.now();
        NewPointForm next = (NewPointForm)Host.command(app, TripMate.enterCommand);
        assertEquals("Trip point 2", next.getTitle());
        assertTrue(Host.commands(next).contains(TripMate.finishCommand));
        int id = next.trip.points[0].recordId;
        TripPoint stored = new TripPoint(id, app.store.getRecord(id));
        // The point record carries its trip's record id, which links it to the trip.
        assertEquals(next.trip.recordId, stored.tripId);
        assertEquals(TripMate.rightDirection, stored.direction);
        assertEquals("Gate", stored.description);
        assertTrue(stored.time >= before && stored.time <= Host.now());
        assertSame(app.tripList, Host.command(app, TripMate.finishCommand));
    }

    @Test
    public void tripScreenShowsTimeAndRenames() throws Exception {
        app = Host.start();
        // Recorded first, so it ends on row 1; its steps of 0 s give it no duration.
        Host.record(app, "Still", Host.TWO_TURNS, new int[] {0, 0});
        // 3600 + 125 = 3725 s, shown as 01:02:05.
        Trip trip = Host.record(app, "Loop", Host.TWO_TURNS, new int[] {3600, 125});
        app.tripList.setSelectedIndex(0, true);
        // The list's own SELECT_COMMAND opens the trip like selectCommand.
        TripForm form = (TripForm)Host.command(app, List.SELECT_COMMAND);
        assertEquals("Trip", form.getTitle());
        assertEquals("Loop", form.nameField.getString());
        assertEquals("01:02:05", ((StringItem)form.get(1)).getText());
        form.nameField.setString("Lake");
        assertSame(app.tripList, Host.command(app, TripMate.updateCommand));
        assertEquals("Lake", app.tripList.getString(0));
        assertEquals("Lake", new Trip(trip.recordId, app.store.getRecord(trip.recordId)).name);
        // The trip of zero seconds gives a form of one item, so the time item is left out when the
        // duration is zero.
        assertEquals(1, open(1).size());
        assertSame(app.tripList, Host.command(app, TripMate.backCommand));
    }

    @Test
    public void deleteRemovesTheTripAndItsPoints() throws Exception {
        app = Host.start();
        // On an empty list select and delete must neither fail nor change the screen.
        Host.give(app, TripMate.selectCommand);
        Host.give(app, TripMate.deleteCommand);
        Trip gone = Host.record(app, "Gone", Host.TWO_TURNS, Host.TWO_STEPS);
        Host.record(app, "Kept", Host.TWO_TURNS, Host.TWO_STEPS);
        int records = app.store.getNumRecords();
        // Row 1 is the older trip, "Gone".
        app.tripList.setSelectedIndex(1, true);
        Host.give(app, TripMate.deleteCommand);
        assertEquals(1, app.tripList.size());
        assertEquals("Kept", app.tripList.getString(0));
        assertEquals("Kept", ((Trip)app.trips.elementAt(0)).name);
        // Three records go: the trip and its two points.
        assertEquals(records - 3, app.store.getNumRecords());
        int[] ids = {gone.recordId, gone.points[0].recordId, gone.points[1].recordId};
        for (int i = 0; i < ids.length; i++) {
            try {
                // A deleted id makes getRecord throw InvalidRecordIDException, which the catch
                // expects.
                app.store.getRecord(ids[i]);
                fail("record " + ids[i] + " is still stored");
            } catch (InvalidRecordIDException x) { }
        }
    }

    @Test
    public void pointsAreListedAndEdited() throws Exception {
        app = Host.start();
        Trip trip = Host.record(app, "Park", new int[] {TripMate.forwardDirection, TripMate.leftDirection},
            new int[] {10, 70});
        TripForm tripForm = open(0);
        PointListForm points = (PointListForm)Host.command(app, TripMate.listCommand);
        assertEquals("P1", points.getString(0));
        assertEquals("P2", points.getString(1));
        points.setSelectedIndex(1, true);
        PointForm form = (PointForm)Host.command(app, List.SELECT_COMMAND);
        assertEquals("Trip point", form.getTitle());
        assertEquals(TripMate.leftDirection, form.directionGroup.getSelectedIndex());
        assertEquals("P2", form.descriptionField.getString());
        // Item 2 shows the point's own step, 70 s, not the time since the trip began.
        assertEquals("00:01:10", ((StringItem)form.get(2)).getText());
        form.directionGroup.setSelectedIndex(TripMate.rightDirection, true);
        form.descriptionField.setString("");
        // Update returns to the same point list instance.
        assertSame(points, Host.command(app, TripMate.updateCommand));
        int id = trip.points[1].recordId;
        TripPoint stored = new TripPoint(id, app.store.getRecord(id));
        assertEquals(TripMate.rightDirection, stored.direction);
        assertEquals("", stored.description);
        Host.command(app, List.SELECT_COMMAND);
        assertSame(points, Host.command(app, TripMate.backCommand));
        assertSame(tripForm, Host.command(app, TripMate.backCommand));
        points = (PointListForm)Host.command(app, TripMate.listCommand);
        // With its description emptied, the point's row shows its direction name instead.
        assertEquals("Right", points.getString(1));
    }

    @Test
    public void navigateDrawsThePathAndRunsTheMarkerToTheEnd() throws Exception {
        NavigationCanvas map = navigate(TripMate.navigateCommand);
        // Mode 2 is the forward run that navigateCommand sets.
        assertEquals(2, app.state.mode);
        // Vertex 0 is the trip's start and vertex i the end of step i, so vertex 2 is the last
        // point.
        int x = map.pathX[2], y = map.pathY[2];
        // Forward then right makes the second step horizontal at y, so this pixel lies on that
        // drawn segment.
        assertEquals(NavigationCanvas.BLUE, pixel(map, (map.pathX[0] + x)/2 - 1, y));
        assertEquals(NavigationCanvas.BLUE, pixel(map, x - 3, y - 3));
        // 1500 s is halfway through the second 1000 s step, so the marker sits midway along it,
        // within 1 pixel of rounding, heading east after the right turn.
        Host.tick(app, map, 1500);
        assertEquals((map.pathX[1] + x)/2, map.posX, 1);
        assertEquals(y, map.posY);
        assertEquals(TripState.DIRECTION_EAST, map.heading);
        // This puts elapsed near 2500 s, past the 2000 s trip, and the loop gives the canvas's own
        // timer up to 3 s to notice.
        app.state.startTime -= 1000;
        for (int i = 0; i < 300 && !map.finished; i++) {
            Thread.sleep(10);
        }
        assertTrue("the timer ends the run", map.finished);
        assertEquals(x, map.posX);
        // At the end the marker is drawn red on the last vertex.
        assertEquals(NavigationCanvas.RED, pixel(map, x, y));
        assertTrue(Host.commands(map).contains(TripMate.backCommand));
        assertSame(app.tripList, Host.command(app, TripMate.backCommand));
        // Leaving the map resets the mode to 0.
        assertEquals(0, app.state.mode);
    }

    @Test
    public void navigateBackRunsFromTheLastPoint() throws Exception {
        NavigationCanvas map = navigate(TripMate.navigateBackCommand);
        assertEquals(3, app.state.mode);
        // With the timer stopped only Host.tick moves the marker.
        map.stopTimer();
        // The back run begins at the last point.
        Host.tick(app, map, 0);
        assertEquals(map.pathX[2], map.posX);
        assertEquals(map.pathY[2], map.posY);
        assertEquals(NavigationCanvas.BLUE, pixel(map, map.pathX[0] - 3, map.pathY[0] - 3));
        // 500 s is halfway through the last step run backwards, heading west against the forward
        // east.
        Host.tick(app, map, 500);
        assertEquals((map.pathX[1] + map.pathX[2])/2, map.posX, 1);
        assertEquals(TripState.DIRECTION_WEST, map.heading);
        // Stop ends the run from the map and returns to the list.
        assertSame(app.tripList, Host.command(app, TripMate.stopCommand));
        assertEquals(0, app.state.mode);
    }

    @Test
    public void textNavigationShowsTheStepAndEnds() throws Exception {
        NavigationCanvas map = navigate(TripMate.navigateCommand);
        NavigationForm text = (NavigationForm)Host.command(app, TripMate.textCommand);
        map.stopTimer();
        assertEquals("Navigating", text.getTitle());
        // 1500 s falls in step 2, 500 of its 1000 s, with 2000 - 1500 = 500 s, 00:08:20, left.
        Host.tick(app, text, 1500);
        assertEquals("P2", text.stepName.getText());
        assertEquals(1000, text.stepGauge.getMaxValue());
        assertEquals(500, text.stepGauge.getValue());
        assertEquals(1500, text.tripGauge.getValue());
        assertEquals("00:08:20", text.tripRemaining.getText());
        Host.give(app, TripMate.suspendCommand);
        assertEquals("Suspended", text.getTitle());
        assertTrue(Host.commands(text).contains(TripMate.resumeCommand));
        Host.give(app, TripMate.resumeCommand);
        assertEquals("Navigating", text.getTitle());
        assertSame(map, Host.command(app, TripMate.graphicCommand));
        // Returning to the map makes the map the ticker's task again.
        assertSame(map, map.ticker.task);
        text = (NavigationForm)Host.command(app, TripMate.textCommand);
        // 2000 s is the whole trip, so the text screen shows its end.
        Host.tick(app, text, 2000);
        assertEquals("End of trip", text.getTitle());
        assertTrue(Host.commands(text).contains(TripMate.backCommand));
        assertSame(app.tripList, Host.command(app, TripMate.backCommand));
    }

    @Test
    public void restartResumesPointEntryAndNavigation() throws Exception {
        Host.clearFileStore();
        app = Host.start("file");
        Host.record(app, "Hill", Host.TWO_TURNS, Host.TWO_STEPS);
        ((TextBox)Host.command(app, TripMate.newCommand)).setString("Valley");
        Host.command(app, TripMate.enterCommand);
        Host.command(app, TripMate.enterCommand);
        Host.give(app, TripMate.quitCommand);

        app = Host.start("file");
        // The restart reopens point entry of the unfinished trip at its second point.
        NewPointForm entry = (NewPointForm)Host.current(app);
        assertEquals("Valley", entry.trip.name);
        assertEquals("Trip point 2", entry.getTitle());
        Host.command(app, TripMate.finishCommand);
        // "Valley" now takes row 0, so row 1 is "Hill".
        open(1);
        Host.command(app, TripMate.navigateBackCommand);
        Host.give(app, TripMate.suspendCommand);
        // Saved to check that the restart keeps the pause point.
        int pausedAt = app.state.pausedAt;
        Host.give(app, TripMate.quitCommand);

        // The restart reopens the paused back run of the same trip.
        app = Host.start("file");
        NavigationCanvas map = (NavigationCanvas)Host.current(app);
        assertEquals("Hill", map.trip.name);
        assertEquals(3, app.state.mode);
        assertEquals(pausedAt, app.state.pausedAt);
        assertTrue(Host.commands(map).contains(TripMate.resumeCommand));

        // Point entry quit before its first point: the trip is dropped, and every restart opens
        // the list rather than another trip's point entry.
        Host.command(app, TripMate.stopCommand);
        Host.command(app, TripMate.newCommand);
        Host.command(app, TripMate.enterCommand);
        Host.give(app, TripMate.quitCommand);
        // Two restarts, so the second proves the first left no point entry behind.
        for (int i = 0; i < 2; i++) {
            app = Host.start("file");
            assertSame(app.tripList, Host.current(app));
            Host.give(app, TripMate.quitCommand);
        }
    }

    @Test
    public void quitEndsTheMidletFromEveryScreen() throws Exception {
        // Screens reached in order: the list, point entry, the map and the text view.
        Class[] screens = {List.class, NewPointForm.class, NavigationCanvas.class, NavigationForm.class};
        for (int i = 0; i < screens.length; i++) {
            // navigate starts its own MIDlet, so only the first two cases start one here.
            if (i < 2) {
                app = Host.start();
            }
            if (i == 1) {
                Host.command(app, TripMate.newCommand);
                Host.command(app, TripMate.enterCommand);
            } else if (i > 1) {
                navigate(TripMate.navigateCommand);
                if (i == 3) {
                    Host.command(app, TripMate.textCommand);
                }
            }
            assertTrue(screens[i].isInstance(Host.current(app)));
            Host.give(app, TripMate.quitCommand);
            // Quitting clears the store field and the MIDlet stops being current.
            assertNull(app.store);
            assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        }
    }
}
