package tornetix.rmc;

/**
 * This exception will be thrown when the current thread is
 * unexpectedly terminated.
 */
public class UnexpectedThreadTerminationException extends RuntimeException {
    /**
     * The message names the thread that builds this exception, which is normally the terminated
     * one.
     */
    public UnexpectedThreadTerminationException(Throwable cause) {
        super("thread:" + Thread.currentThread().getName(), cause);
    }
}
