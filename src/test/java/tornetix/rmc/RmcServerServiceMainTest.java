/*
 * Checks the command-line entry point of RmcServerService. Run with no arguments, it prints a
 * usage line. Run in its own JVM with a port, it writes a log file into its working directory,
 * serves calls and logs an unregistered call's failure with its stack trace. The child JVM's class
 * path joins the locations of the main classes and the test classes, where Pair is defined.
 */
package tornetix.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class RmcServerServiceMainTest {

    @Rule public Timeout timeout = Timeout.seconds(30);
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutPortPrintsUsage() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output so the usage line can be compared; the finally block restores
        // the real stream even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            RmcServerService.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("args: [port]", printed.toString().trim());
    }

    @Test
    public void serverProgramServesAndLogsToFile() throws Exception {
        int port = RmcServiceTest.freePort();
        String classPath = location(RmcServerService.class) + File.pathSeparator + location(getClass());
        // The temporary folder is both the working directory and where output goes, so the log
        // file the server creates can be found there.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                            "-cp", classPath, RmcServerService.class.getName(), Integer.toString(port))
            .directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "out.txt")).start();
        try {
            File log = null;
            // Polls every 50 ms for up to 200 rounds, about 10 seconds, until exactly one file
            // named like rmcd.1234-5678-123456.log exists and holds the start line.
            for(int i = 0; i < 200 && (log == null || !read(log).contains("rmc service started.")); i++) {
                Thread.sleep(50);
                File[] logs = folder.getRoot().listFiles((dir, name) -> name.matches("rmcd\\.\\d{4}-\\d{4}-\\d{6}\\.log"));
                log = (logs.length == 1) ? logs[0] : null;
            }
            assertTrue(read(log).contains("rmc version: "));

            RmcClientService.Remote client = new RmcClientService.Remote(null, "localhost", port);
            try {
                // The child server has no executions registered, so even a well-formed call must
                // come back failed.
                RmcException e = assertThrows(RmcException.class, () -> client.call(new RmcServiceTest.Pair("a", 1)));
                assertTrue(e.getCause().getMessage().contains("no method execution found"));
            } finally {
                client.close();
            }
            String text = read(log);
            assertTrue(text, text.contains("new session"));
            assertTrue(text, text.contains(":Pair:"));
            // A tab-indented stack frame shows that the error was logged with its trace and not
            // only its message.
            assertTrue(text, text.contains("\tat tornetix.rmc.RmcServerService.invokeMethod"));
        } finally {
            // The child is killed rather than asked to stop; waitFor lets it end before
            // TemporaryFolder deletes the folder.
            server.destroyForcibly().waitFor();
        }
    }

    private static String location(Class<?> c) throws Exception {
        // The jar or directory the class was loaded from, turned into a file path for the child's
        // class path.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static String read(File f) throws Exception {
        // A log file not found yet reads as an empty string, so the polling loop and the asserts
        // fail on content instead of a null pointer.
        return (f == null) ? "" : new String(Files.readAllBytes(f.toPath()));
    }
}
