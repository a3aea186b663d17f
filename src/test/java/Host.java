import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TripMate as MicroEmulator's headless host does, and waits for the screens it shows.
 * File stores live under a temporary user.home, read once by the emulator.
 */
class Host {
    static final File home = new File(System.getProperty("java.io.tmpdir"), "tripmate-test-" + System.nanoTime());

    static {
        System.setProperty("user.home", home.getPath());
    }

    /** The trip most tests navigate: forward, then a right turn, each step 1000 s. */
    static final int[] TWO_TURNS = {TripMate.forwardDirection, TripMate.rightDirection};
    static final int[] TWO_STEPS = {1000, 1000};

    /** Starts TripMate on the memory store, new for each start. */
    static TripMate start() {
        return start("memory");
    }

    static TripMate start(String rms) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "TripMate"});
        TripMate app = (TripMate)MIDletBridge.getCurrentMIDlet();
        shown(app, null);
        return app;
    }

    /** The file that holds the record store "TRIPMATE" when started with the file store. */
    static final File store = new File(home, ".microemulator/suite-null/TRIPMATE.rs");

    /** Empties the file store, so that a test that restarts begins with a store of its own. */
    static void clearFileStore() {
        store.delete();
    }

    static Displayable current(TripMate app) {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits, at most five seconds, for a screen other than before. */
    static Displayable shown(TripMate app, Displayable before) {
        for (int i = 0; i < 500; i++) {
            Displayable d = current(app);
            if (d != null && d != before) {
                return d;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException x) { }
        }
        throw new AssertionError("no new screen after " + before);
    }

    /** Gives the command to the current screen and returns the screen that follows it. */
    static Displayable command(TripMate app, Command c) {
        Displayable d = current(app);
        give(app, c);
        return shown(app, d);
    }

    /** Gives the command to the current screen as the host does, to its listener. */
    static void give(TripMate app, Command c) {
        Displayable d = current(app);
        (d == app.tripList ? app : (CommandListener)d).commandAction(c, d);
    }

    /**
     * Runs a tick the seconds given into the run, again if the clock's second turned meanwhile.
     */
    static void tick(TripMate app, Runnable r, int elapsed) {
        int t;
        do {
            t = now();
            app.state.startTime = t - elapsed;
            r.run();
        } while (t != now());
    }

    /** Ends a MIDlet that a test left running. */
    static void stop(TripMate app) {
        if (app != null && MIDletBridge.getCurrentMIDlet() == app) {
            app.quit();
        }
    }

    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector)m.invoke(d);
    }

    static int now() {
        return (int)(System.currentTimeMillis()/1000);
    }

    /**
     * Records a trip through the screens, a point a direction given, described P1, P2 and on,
     * then sets the stored times back so that the steps take the seconds given.
     */
    static Trip record(TripMate app, String name, int[] directions, int[] seconds) {
        command(app, TripMate.newCommand);
        ((NewTripForm)current(app)).setString(name);
        NewPointForm form = (NewPointForm)command(app, TripMate.enterCommand);
        for (int i = 0; i < directions.length; i++) {
            form.directionGroup.setSelectedIndex(directions[i], true);
            form.descriptionField.setString("P" + (i + 1));
            form = (NewPointForm)command(app, TripMate.enterCommand);
        }
        command(app, TripMate.finishCommand);
        Trip trip = form.trip;
        int time = now();
        for (int i = seconds.length; --i >= 0; ) {
            trip.points[i].time = time;
            app.updatePoint(trip.points[i]);
            time -= seconds[i];
        }
        trip.startTime = time;
        app.updateTrip(trip);
        return trip;
    }
}
