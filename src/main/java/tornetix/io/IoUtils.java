package tornetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * @return all bytes of the stream, read to its end
     */
    public static byte[] getStreamData(InputStream in) throws IOException {
        // Blocks until end of stream and holds the whole content in memory.
        return in.readAllBytes();
    }

    /**
     * Serializes the object and drops the bytes.
     * @throws java.io.NotSerializableException when the object or a part of it is not serializable
     */
    public static void testSerializability(Object obj) throws IOException {
        // Writing to a null stream gives the serialization check without keeping any bytes;
        // try-with-resources closes the stream even when writeObject throws.
        try(ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(obj);
        }
    }

}
