/*
 * Form for one trip, chosen by its index in app.trips. From here the trip can be renamed, its
 * points listed, or navigation started forward or back. Before a NavigationCanvas opens, the trip
 * index and the start time are written to the saved state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class TripForm extends Form implements CommandListener {  
    TripMate app;
    Trip trip;
    int index;
    TextField nameField;

    TripForm(int index, TripMate app) { 
        super("Trip");
        this.app = app;
        this.index = index;
        // index is the position in app.trips, not the row in tripList.
        trip = (Trip)app.trips.elementAt(index);
        nameField = new TextField("Description", trip.name, 256, 0);
        append(nameField);
        int duration = trip.getDuration();
        // A duration of 0 hides the Time line, for example when no points exist.
        if (duration != 0) { 
            append(new StringItem("Time", DataCodec.formatDuration(duration)));
        }
        setCommandListener(this);
        addCommand(TripMate.backCommand);
        addCommand(TripMate.updateCommand);
        addCommand(TripMate.navigateCommand);
        addCommand(TripMate.navigateBackCommand);
        addCommand(TripMate.listCommand);
        Display.getDisplay(app).setCurrent(this);
    }

    public void commandAction(Command c, Displayable s) { 
        if (c == TripMate.updateCommand) {
            trip.name = nameField.getString();
            app.updateTrip(trip);
            // tripList lists trips newest first, so index i is row size-i-1. With 5 trips, index 0
            // is row 4.
            app.tripList.set(app.trips.size() - index - 1, trip.name, null);
            Display.getDisplay(app).setCurrent(app.tripList);
        } else if (c == TripMate.navigateCommand) { 
            // Mode 2 navigates forward and mode 3 navigates back. The state is saved before the
            // canvas opens, so a restart resumes it. tripIndex holds the trip index that
            // startApp reopens.
            app.state.mode = TripMate.navigationMode;
            // The start time and the trip offset both begin at the current time in seconds.
            app.state.startTime = app.state.tripOffset = (int)(System.currentTimeMillis()/1000);
            app.state.tripIndex = index;
            app.saveState();
            new NavigationCanvas(trip, app, this);            
        } else if (c == TripMate.navigateBackCommand) { 
            // Same as Navigate, but with mode 3.
            app.state.mode = 3;
            app.state.startTime = app.state.tripOffset = (int)(System.currentTimeMillis()/1000);
            app.state.tripIndex = index;
            app.saveState();
            new NavigationCanvas(trip, app, this);            
        } else if (c == TripMate.listCommand) { 
            new PointListForm(trip, app, this);
        } else if (c == TripMate.backCommand) { 
            Display.getDisplay(app).setCurrent(app.tripList);
        }
    }
}
