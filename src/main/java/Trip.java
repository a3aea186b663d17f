/**
 * A trip held in memory and its record. The record starts with four zero bytes, then the start
 * time in seconds, then the name in writeUTF form. The points array is filled by the caller:
 * loadRecords does this for loaded trips, while the name constructor starts with an empty array.
 */
public class Trip { 
    String name;
    TripPoint[] points;
    int startTime;
    int recordId;

    byte[] toBytes() { 
        byte[] nameBytes = DataCodec.toUtfBytes(name);
        // the first four bytes stay zero, marking the record as a trip
        byte[] buf = new byte[4 + 4 + nameBytes.length];
        // Offset 4 skips the zero marker.
        DataCodec.writeInt(buf, 4, startTime);
        System.arraycopy(nameBytes, 0, buf, 8, nameBytes.length);
        return buf;
    }

    void fromBytes(byte[] buf) { 
        startTime = DataCodec.readInt(buf, 4);
        // The name takes the rest of the record after the eight fixed bytes.
        name = DataCodec.readUtfString(buf, 4+4, buf.length-4-4);
    }

    Trip(int recordId, byte[] buf) { 
        this.recordId = recordId;
        fromBytes(buf);
    }

    int getDuration() { 
        // The duration is measured from the start to the last point's time, and is 0 when there
        // are no points.
        return points.length > 0 ? points[points.length-1].time - startTime : 0;
    }
                            
    Trip(String name, int startTime) { 
        this.name = name;
        this.startTime = startTime;
        points = new TripPoint[0];
    }
}
