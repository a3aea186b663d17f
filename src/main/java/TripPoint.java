/**
 * A point of a trip and its record. The record holds the trip's record id and the time in seconds,
 * four bytes each, then the direction in one byte, then the description in writeUTF form. Because
 * the first int is the trip id, which is never zero, loadRecords can tell a point from a trip.
 */
public class TripPoint { 
    int direction;
    String description;
    int time;
    int tripId;
    int recordId;

    byte[] toBytes() { 
        byte[] descBytes = DataCodec.toUtfBytes(description);
        byte[] buf = new byte[4 + 4 + 1 + descBytes.length];
        DataCodec.writeInt(buf, 0, tripId);
        DataCodec.writeInt(buf, 4, time);
        // Only the low byte of direction is stored, which is enough for the values 0 to 3.
        buf[8] = (byte)direction;
        System.arraycopy(descBytes, 0, buf, 9, descBytes.length);
        return buf;
    }

    void fromBytes(byte[] buf) { 
        tripId = DataCodec.readInt(buf, 0);
        time = DataCodec.readInt(buf, 4);
        // The byte is read as a signed value, which is correct for the values 0 to 3.
        direction = buf[8];
        description = DataCodec.readUtfString(buf, 9, buf.length-9);
    }

    TripPoint(int recordId, byte[] buf) { 
        this.recordId = recordId;
        fromBytes(buf);
    }

    TripPoint(int tripId, int direction, String description, int time) { 
        this.tripId = tripId;
        this.direction = direction;
        this.description = description;
        this.time = time;
    }
}
