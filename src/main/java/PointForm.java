/*
 * Form for editing one stored point of a trip. It shows the point's direction, its description and
 * the time since the previous point. Update writes the changes to the point record and to its row
 * in the PointListForm that opened this form. Both Update and Back return to that list.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class PointForm extends Form implements CommandListener { 
    TripMate app;
    Trip trip;
    int index;
    PointListForm list;
    TripPoint point;
    TextField descriptionField;
    ChoiceGroup directionGroup;

    PointForm(Trip trip, int index, TripMate app, PointListForm list) { 
        super("Trip point");
        this.app = app;
        this.trip = trip;
        this.index = index;
        this.list = list;
        point = trip.points[index];
        // The elapsed time is measured from the previous point, or from the trip start for the
        // first point.
        int prevTime = (index == 0) ? trip.startTime : trip.points[index-1].time;
        directionGroup = new ChoiceGroup("Direction", ChoiceGroup.EXCLUSIVE, TripMate.directionNames, 
            TripMate.directionImages);
        directionGroup.setSelectedIndex(point.direction, true);
        descriptionField = new TextField("Description", point.description, 256, 0);
        append(directionGroup);
        append(descriptionField);
        append(new StringItem("Time", DataCodec.formatDuration(point.time - prevTime)));
        setCommandListener(this);
        addCommand(TripMate.updateCommand);
        addCommand(TripMate.backCommand);
        Display.getDisplay(app).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable s) { 
        if (c == TripMate.updateCommand) {
            int direction = directionGroup.getSelectedIndex();
            // If nothing is selected, the old direction is kept.
            if (direction >= 0) { 
                point.direction = direction;
            }
            point.description = descriptionField.getString();
            // The record is overwritten in place under its existing record id.
            app.updatePoint(point);
            // The list rows follow trip.points in order, so the same index names the row.
            list.set(this.index, point.description, TripMate.directionImages[point.direction]);
        }
        Display.getDisplay(app).setCurrent(list);
    }
}
