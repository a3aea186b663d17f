/*
 * Static helpers that pack ints and longs big-endian into byte arrays, wrap strings in the
 * length-prefixed form that DataOutputStream.writeUTF writes, and format a span of seconds as
 * text. Trip and TripPoint build their records with these helpers, and the forms show elapsed
 * times with formatDuration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataCodec { 

    /**
     * Writes the bytes most significant first into offset..offset+3, so the array must have room
     * for all four.
     */
    static void writeInt(byte[] buf, int offset, int val) { 
        buf[offset++] = (byte)(val >> 24);
        buf[offset++] = (byte)(val >> 16);
        buf[offset++] = (byte)(val >> 8);
        buf[offset] = (byte)val;
    }

    /**
     * Only the top byte keeps its sign, and that sign lands in bits 31..24, so a negative value
     * reads back as written; the lower three bytes are masked to stop sign extension.
     */
    static int readInt(byte[] buf, int offset) { 
        return (buf[offset] << 24)
               | ((buf[offset+1] & 0xFF) << 16)
               | ((buf[offset+2] & 0xFF) << 8)
               | (buf[offset+3] & 0xFF);
    }

    static void writeLong(byte[] buf, int offset, long val) { 
        writeInt(buf, offset, (int)(val >> 32));
        writeInt(buf, offset+4, (int)val);
    }

    /**
     * The low half is masked, or a negative low int would fill the high 32 bits with ones.
     */
    static long readLong(byte[] buf, int offset) { 
        return ((long)readInt(buf, offset) << 32)
               | ((long)readInt(buf, offset+4) & 0xFFFFFFFFL);
    }

    /**
     * The bytes begin with the two-byte length that readUtfString needs.
     */
    static byte[] toUtfBytes(String str) { 
        try { 
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(str);
            return baos.toByteArray();
        } catch (IOException x) { 
            return str.getBytes();
        }
    }

    /**
     * Reads one writeUTF string from the len bytes at offset; on an IOException it decodes those
     * bytes with the platform charset instead.
     */
    static String readUtfString(byte[] buf, int offset, int len) { 
        try { 
            return new DataInputStream(new ByteArrayInputStream(buf, offset, len)).readUTF();
        } catch (IOException x) { 
            return new String(buf, offset, len);
        }
    }

    static void appendTwoDigits(StringBuffer sb, int x) { 
        sb.append((char)('0' + x/10)).append((char)('0' + x%10));
	}
    
    /**
     * duration is in seconds. For example, 90061 gives 1 day, hour 1 and minute 1, so "1 01:01"
     * with the seconds dropped, while 3725 gives "01:02:05".
     */
    static String formatDuration(int duration) { 
        StringBuffer sb = new StringBuffer();
        int sec = duration % 60;
        duration /= 60;
        int min = duration % 60;
        duration /= 60;
        int hour = duration % 24;
        int days = duration / 24;
        if (days != 0) { 
            sb.append(days).append(' ');
            appendTwoDigits(sb, hour);
            sb.append(':');
            appendTwoDigits(sb, min);
        } else { 
            appendTwoDigits(sb, hour);
            sb.append(':');
            appendTwoDigits(sb, min);
            sb.append(':');
            appendTwoDigits(sb, sec);
        }
        return sb.toString();
    }
}
