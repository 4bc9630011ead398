package tornetix.util;

/**
 * Serializable stand-in for any exception: it keeps the original's class name and message in its
 * message, its stack trace, and its causes migrated the same way, so a receiver needs none of the
 * original exception classes.
 */
public class ProxyException extends Exception {

    private static final long serialVersionUID = 0L;

    private ProxyException(Throwable original) {
        // The message is original.toString(), e.g. "java.lang.IllegalStateException: bad"; causes
        // are migrated recursively, so the whole chain becomes ProxyExceptions.
        super(original.toString(), migrate(original.getCause()));
        // Keeps the sender's frames, so the receiver sees where the exception was thrown.
        setStackTrace(original.getStackTrace());
    }

    /**
     * @return a ProxyException standing for t, or null if t is null
     */
    public static Throwable migrate(Throwable t) {
        return (t == null) ? null : new ProxyException(t);
    }

}
