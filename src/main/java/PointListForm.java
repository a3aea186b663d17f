/*
 * List of a trip's points, one row per point with its direction image. Selecting a row opens a
 * PointForm for that point, which writes its edits back to this list. Back restores the screen
 * that opened the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class PointListForm extends List implements CommandListener { 
    TripMate app;
    Trip trip;
    Displayable previous;
    
    PointListForm(Trip trip, TripMate app, Displayable previous) { 
        super(trip.name, List.IMPLICIT);
        this.trip = trip;
        this.app = app;
        this.previous = previous;
        for (int i = 0; i < trip.points.length; i++) { 
            String desc = trip.points[i].description;
            // A point with an empty description is listed by its direction name.
            if (desc.length() == 0) {
                desc = TripMate.directionNames[trip.points[i].direction];
            }
            append(desc, TripMate.directionImages[trip.points[i].direction]);
        }
        setCommandListener(this);
        addCommand(TripMate.backCommand);
        Display.getDisplay(app).setCurrent(this);
    }

    public void commandAction(Command c, Displayable s) { 
        if (c == TripMate.backCommand) { 
            Display.getDisplay(app).setCurrent(previous);
        } else { 
            int i = getSelectedIndex();
            if (i >= 0) { 
                new PointForm(trip, i, app, this);
            }
        }
    }
}
