/*
 * Writes each log line to a file, opening it in append mode for every message, so each line is
 * written out and the file is closed before the call returns. If the write fails, the error goes
 * to standard error and is not thrown, so logging never fails the caller.
 */
package tornetix.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import tornetix.time.Time;

/**
 * Appends each message, with a timestamp, and each error with its stack trace to a file.
 */
public class FileLogger implements Logger {

    private final File file;

    public FileLogger(File file) {
        this.file = file;
    }

    @Override
    public void log(String message) {
        write(message, null);
    }

    @Override
    public void logError(String message, Throwable t) {
        write(message, t);
    }

    /**
     * Synchronized so that lines and stack traces from threads sharing this logger don't
     * interleave in the file.
     */
    private synchronized void write(String message, Throwable t) {
        try(PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Time.nowDate()) + " " + message);
            if(t != null) t.printStackTrace(out);
        } catch(IOException e) {
            System.err.println("log to " + file + " failed: " + e + ", message: " + message);
        }
    }

}
