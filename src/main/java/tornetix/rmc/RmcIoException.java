/*
 * Runtime exception reporting transport failures of remote calls, thrown by the socket client when
 * a call gets no reply. Each nested subclass accepts exactly one specific java.io or java.net
 * exception type as its cause, so callers can catch a failure by its kind.
 */
package tornetix.rmc;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class RmcIoException extends RuntimeException {

    public static class EofException extends RmcIoException {
        public EofException(EOFException cause) { super(cause); }
    }

    public static class StreamCorruptedException extends RmcIoException {
        public StreamCorruptedException(java.io.StreamCorruptedException cause) { super(cause); }
    }

    public static class UtfDataFormatException extends RmcIoException {
        public UtfDataFormatException(UTFDataFormatException cause) { super(cause); }
    }

    public static class SocketTimeoutException extends RmcIoException {
        public SocketTimeoutException(java.net.SocketTimeoutException cause) { super(cause); }
    }

    public static class SocketException extends RmcIoException {
        public SocketException(java.net.SocketException cause) { super(cause); }
    }

    public RmcIoException(IOException cause) {
        super(cause);
    }

    /**
     * Creates the exception with no cause.
     */
    public RmcIoException() {
        super();
    }

}
