package tornetix.rmc;

/**
 * This exception is thrown when error occurs on execution of a remote method call.
 */
public class RmcException extends RuntimeException {

    /**
     * Wraps the error thrown by the remote method itself.
     */
    public RmcException(Throwable remoteError) {
        super(remoteError);
    }

}
