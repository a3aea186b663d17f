/*
 * Text box for naming a new trip. Enter stores the trip, lists it and saves mode 1 before opening
 * point entry, so a restart resumes entering points for this trip.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class NewTripForm extends TextBox implements CommandListener { 
    TripMate app;

    NewTripForm(TripMate app) { 
        super("Trip description", "", 256, 0);
        this.app = app;
        setCommandListener(this);
        addCommand(TripMate.enterCommand);
        addCommand(TripMate.backCommand);
        Display.getDisplay(app).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable s) { 
        if (c == TripMate.enterCommand) {
            Trip trip = new Trip(getString(), (int)(System.currentTimeMillis()/1000));
            app.addTrip(trip);
            // Row 0 is used because the trip list shows the newest trip first.
            app.tripList.insert(0, trip.name, null);
            // startApp reads mode 1 as point entry for the last trip in app.trips, which addTrip
            // has just appended.
            app.state.mode = 1;
            app.saveState();
            new NewPointForm(trip, app);
        } else { 
            Display.getDisplay(app).setCurrent(app.tripList);
        }
    }
}
