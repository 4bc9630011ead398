package tornetix.logger;

/**
 * Receives the log messages and errors of a service.
 */
public interface Logger {

    void log(String message);

    /**
     * For failures: the throwable goes with the message, e.g. as a stack trace in a file.
     */
    void logError(String message, Throwable t);

}
