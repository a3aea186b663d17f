/**
 * Holds the navigation state that is saved between runs and the four direction constants, numbered
 * clockwise from NORTH 0. toBytes writes a fixed 17-byte record: startTime, tripIndex, pausedAt
 * and tripOffset as ints at offsets 0, 4, 8 and 12, then mode as a single byte; fromBytes reads
 * the same layout.
 */
public class TripState
{
    int startTime;
    int mode;
    int tripIndex;
    int pausedAt;
    int tripOffset;

    static final int DIRECTION_NORTH = 0;
    static final int DIRECTION_EAST = 1;
    static final int DIRECTION_SOUTH = 2;
    static final int DIRECTION_WEST = 3;

    byte[] toBytes() {
        byte[] data = new byte[17];
        DataCodec.writeInt(data, 0, startTime);
        DataCodec.writeInt(data, 4, tripIndex);
        DataCodec.writeInt(data, 8, pausedAt);
        DataCodec.writeInt(data, 12, tripOffset);
        data[16] = (byte)mode;
        return data;
    }

    void fromBytes(byte[] data) {
        startTime = DataCodec.readInt(data, 0);
        tripIndex = DataCodec.readInt(data, 4);
        pausedAt = DataCodec.readInt(data, 8);
        tripOffset = DataCodec.readInt(data, 12);
        mode = data[16];
    }
}
