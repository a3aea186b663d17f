/*
 * Screen for entering a trip's points one at a time. Each Enter appends a TripPoint stamped with
 * the current time to the trip's array, stores it through app.addPoint and opens a fresh form for
 * the next point. Finish clears the saved mode and returns to the trip list.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NewPointForm extends Form implements CommandListener { 
    TripMate app;
    Trip trip;
    TextField descriptionField;
    ChoiceGroup directionGroup;

    NewPointForm(Trip trip, TripMate app) { 
        // The title numbers the point about to be entered, one past the current count.
        super("Trip point " + (trip.points.length+1));
        this.app = app;
        this.trip = trip;
        directionGroup = new ChoiceGroup("Direction", ChoiceGroup.EXCLUSIVE, TripMate.directionNames, 
            TripMate.directionImages);
        descriptionField = new TextField("Description", "", 256, 0);
        append(directionGroup);
        append(descriptionField);
        setCommandListener(this);
        addCommand(TripMate.enterCommand);
        addCommand(TripMate.quitCommand);
        // Finish is offered only once a point exists, because loadRecords drops a trip that has no
        // points.
        if (trip.points.length != 0) { 
            addCommand(TripMate.finishCommand);
        }
        Display.getDisplay(app).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable s) { 
        if (c == TripMate.quitCommand) {
            app.quit();
        } else if (c == TripMate.enterCommand) {
            int direction = directionGroup.getSelectedIndex();
            // With no selection the point defaults to forward.
            if (direction < 0) { 
                direction = TripMate.forwardDirection;
            }
            // The point is linked to its trip by the trip's record id, and its time is in whole
            // seconds since the epoch.
            TripPoint trp = new TripPoint(trip.recordId, direction, descriptionField.getString(), 
                (int)(System.currentTimeMillis()/1000));
            // Arrays have a fixed size, so the trip gets a copy that is one slot longer.
            TripPoint[] points = new TripPoint[trip.points.length+1];
            System.arraycopy(trip.points, 0, points, 0, trip.points.length);
            points[points.length-1] = trp;
            trip.points = points;
            app.addPoint(trp);
            // A new form replaces this one for the next point, and its title shows the new count.
            new NewPointForm(trip, app);
        } else if (c == TripMate.finishCommand) { 
            // Mode 0 makes a restart open the trip list instead of resuming point entry.
            app.state.mode = 0;
            app.saveState();
            Display.getDisplay(app).setCurrent(app.tripList);
        }
    }
}
