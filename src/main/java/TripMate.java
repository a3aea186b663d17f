/*
 * MIDlet that owns the record store, the in-memory list of trips and the trip list screen, and it
 * holds the shared Command objects and direction images that the forms use. The constructor loads
 * every record and fills the list, and startApp uses the saved TripState mode to reopen the trip
 * list, point entry or navigation. The forms change the store only through the add, update, delete
 * and saveState methods, and each of these ignores errors. app.trips is kept oldest first, while
 * tripList shows the trips newest first.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class TripMate extends MIDlet implements CommandListener { 
    static Command quitCommand = new Command("Quit", Command.BACK, 4);
    static Command backCommand = new Command("Back", Command.BACK, 4);
    static Command selectCommand = new Command("Select", Command.ITEM, 2);
    static Command deleteCommand = new Command("Delete", Command.ITEM, 3);
    static Command updateCommand = new Command("Update", Command.ITEM, 3);
    static Command navigateCommand = new Command("Navigate", Command.ITEM, 1);
    static Command navigateBackCommand = new Command("Navigate Back", Command.ITEM, 2);
    static Command listCommand = new Command("List", Command.ITEM, 3);
    static Command newCommand = new Command("New", Command.ITEM, 1);
    static Command enterCommand = new Command("Enter", Command.BACK, 1);
    static Command nextCommand = new Command("Next", Command.ITEM, 1);
    static Command graphicCommand = new Command("Graphic", Command.ITEM, 2);
    static Command textCommand = new Command("Text", Command.ITEM, 2);
    static Command suspendCommand = new Command("Suspend", Command.ITEM, 3);
    static Command resumeCommand = new Command("Resume", Command.ITEM, 3);
    static Command stopCommand = new Command("Stop", Command.BACK, 1);
    static Command finishCommand = new Command("Finish", Command.BACK, 2);

    static final int maxRecords = 1000; 
    
    static final String appName = "TripMate";
    static final String[] directionNames = {
        "Forward",
        "Right",
        "Backward",
        "Left"
    };
    /**
     * Indexed by the direction constants below, so it lines up with directionNames.
     */
    static final Image[] directionImages = new Image[4];

    static final byte forwardDirection = 0;
    static final byte rightDirection = 1;
    static final byte backwardDirection = 2;
    static final byte leftDirection = 3;

    static final int navigationMode = 2;

    {
		// An IOException leaves the images not yet loaded as null, and the lists then show those
		// rows without an image.
		try { 
	        directionImages[leftDirection] = Image.createImage("/left.png");
	        directionImages[forwardDirection] = Image.createImage("/forward.png");
	        directionImages[rightDirection] = Image.createImage("/right.png");
	        directionImages[backwardDirection] = Image.createImage("/backward.png");
		} catch (IOException x) { }	
    }
        
    /**
     * Row r shows trips element size-1-r.
     */
    List tripList;
    Vector trips = new Vector();
    /**
     * The store stays open from loading until destroyApp closes it.
     */
    RecordStore store;
    /**
     * Persisted as record 1 through saveState.
     */
    TripState state;

    /**
     * Record 1 holds the TripState. Every other record is a trip or a point. A point joins the
     * nearest trip before it in record-id order, so points must be stored after their trip. A trip
     * with no points is removed from the store and not listed. Errors are ignored, but after one
     * the state is new, so startApp opens the trip list.
     */
    private void loadRecords() {
        try {
            // The store is created if it does not exist.
            store = RecordStore.openRecordStore("TRIPMATE", true);
            Trip trip = null;
            int nPoints = 0;
            // Collects the points of the current trip. The buffer is reused for every trip and
            // doubles when full, so 32 grows to 64.
            TripPoint[] points = new TripPoint[32];
            // Record ids start at 1, and a deleted id throws InvalidRecordIDException, which
            // leaves buf null so the record is skipped.
            for (int i = 1, n = store.getNextRecordID(); i < n; i++) {
                byte[] buf = null;
                try {
                    buf = store.getRecord(i);
                } catch (InvalidRecordIDException x) { }
                if (buf != null) { 
                    if (i == 1) { 
                        state = new TripState();
                        state.fromBytes(buf);
                    } else { 
                        // A point record starts with its trip's record id, and that id is never 0
                        // because record ids start at 1.
                        if (DataCodec.readInt(buf, 0) == 0) { // trip
                            if (trip != null) { 
                                if (nPoints == 0) { 
                                    deleteTrip(trip);
                                } else { 
                                    // The points are copied out because the buffer is reused for
                                    // the next trip.
                                    trip.points = new TripPoint[nPoints];
                                    trips.addElement(trip);
                                    System.arraycopy(points, 0, trip.points, 0, nPoints);
                                }     
                            }
                            trip = new Trip(i, buf);
                            nPoints = 0;
                        } else { // point
                            if (nPoints == points.length) {
                                TripPoint newPoints[] = new TripPoint[nPoints*2];
                                System.arraycopy(points, 0, newPoints, 0, nPoints);
                                points = newPoints;
                            }
                            points[nPoints++] = new TripPoint(i, buf);
                        }
                    }
                }
            }
            if (trip != null) { 
                if (nPoints == 0) { 
                    deleteTrip(trip);
                    // Point entry that ended before its first point leaves mode 1, which would
                    // name another trip: the restart opens the list instead.
                    if (state.mode == 1) { 
                        state.mode = 0;
                        saveState();
                    }
                } else { 
                    trip.points = new TripPoint[nPoints];
                    trips.addElement(trip);
                    System.arraycopy(points, 0, trip.points, 0, nPoints);
                }     
            }
            // On a new store the first record added gets id 1, which is where saveState writes.
            if (state == null) { 
                state = new TripState();
                byte[] buf = state.toBytes();
                store.addRecord(buf, 0, buf.length);
            }            
        } catch (Exception x) {
            // The saved mode may name a trip that was not loaded.
            state = new TripState();
        }
    }  

    void updatePoint(TripPoint point) {
        try {
            byte[] buf = point.toBytes();
            // Overwrites the point's record in place under its existing id.
            store.setRecord(point.recordId, buf, 0, buf.length);
        } catch (Exception x) {
        }
    }        

    void addPoint(TripPoint point) {
        try {
            byte[] buf = point.toBytes();
            // The point takes its record id from the store; if adding fails, the id is left
            // unchanged.
            point.recordId = store.addRecord(buf, 0, buf.length);
        } catch (Exception x) {
        }
    }        

    void updateTrip(Trip trip) { 
        try {
            byte[] buf = trip.toBytes();
            store.setRecord(trip.recordId, buf, 0, buf.length);
        } catch (Exception x) {
        }
    }        
    
    void saveState() { 
        try {
            byte[] buf = state.toBytes();
            store.setRecord(1, buf, 0, buf.length);
        } catch (Exception x) {
        }
    }        

    /**
     * Only the trip's own record is deleted, so callers must also delete its points.
     */
    void deleteTrip(Trip trip) { 
        try {
            store.deleteRecord(trip.recordId);
        } catch (Exception x) {
        }
    }        

    void deletePoint(TripPoint point) { 
        try {
            store.deleteRecord(point.recordId);
        } catch (Exception x) {
        }
    }        

    void addTrip(Trip trip) { 
        try {
            byte[] buf = trip.toBytes();
            // The trip is appended to trips only if the record was added.
            trip.recordId = store.addRecord(buf, 0, buf.length);
            trips.addElement(trip);
        } catch (Exception x) {
        }
    }  
    
    private void closeStore() {
        if (store != null) { 
            try {
                store.closeRecordStore();
                // The reference is cleared only after a successful close.
                store = null;
            } catch (Exception x) { 
            }
        }
    }               
    
    public TripMate() { 
        // Records are loaded first, since the list is built from trips.
        loadRecords();
        tripList = new List(appName, List.IMPLICIT);
        // The trips are added in reverse, so the newest trip is at row 0.
        for (int i = trips.size(); --i >= 0;) { 
            Trip trip = (Trip)trips.elementAt(i);
            tripList.append(trip.name, null);
        }
        tripList.setCommandListener(this);
        tripList.addCommand(quitCommand);
        tripList.addCommand(newCommand);
        tripList.addCommand(selectCommand);
        tripList.addCommand(deleteCommand);
    }
    
    protected void destroyApp(boolean unconditional) { 
        closeStore();
        tripList = null;
    }
    
    protected void pauseApp() { 
    }
    
    /**
     * The saved mode resumes the screen that was open. Mode 1 means entering points for the last
     * trip. Modes 2 and 3 mean navigating the trip whose index is stored in tripIndex.
     */
    protected void startApp() { 
        switch (state.mode) { 
          case 1:
            // Mode 1 always means the last trip, because addTrip appends to the end of trips.
            new NewPointForm((Trip)trips.elementAt(trips.size()-1), this);
            break;
          case navigationMode:
          case 3:
            // Passes the trip list as the screen to return to, because no TripForm exists after a
            // restart.
            new NavigationCanvas((Trip)trips.elementAt(state.tripIndex), this, tripList);
            break;
          default:
            Display.getDisplay(this).setCurrent(tripList);
        }
    }
    
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void commandAction(Command c, Displayable s) { 
        if (c == quitCommand) { 
            quit();
        } else if (c == newCommand) { 
            new NewTripForm(this);
        } else { 
            int selected = tripList.getSelectedIndex();
            if (selected >= 0) {                 
                // Converts a row into a trips index: with 3 trips, row 0 is index 2.
                int i = trips.size() - selected - 1;
                if (c == deleteCommand) { 
                    Trip trip = (Trip)trips.elementAt(i);
                    // The trip leaves both the vector and the list before its records go, and then
                    // each of its points is deleted by its own record id.
                    trips.removeElementAt(i);
                    tripList.delete(selected);
                    deleteTrip(trip);
                    for (i = 0; i < trip.points.length; i++) { 
                        deletePoint(trip.points[i]);
                    }
                } else { 
                    // Select, or any other command that reaches here, opens the trip's form.
                    new TripForm(i, this);
                }
            }
        }
    }
}
