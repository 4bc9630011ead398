/*
 * Exercises the remote method call service end to end. One shared server with several executions
 * is started once for the class, clients are made per test and closed after each, and hand-made
 * loopback peers speak the object-stream protocol directly. The tests cover argument order and
 * caller address, concurrent calls over one connection, and exceptions arriving as ProxyException.
 * They also cover unserializable results, interruption, in-process calls, registration, connection
 * modes and reconnects, heartbeats, refusal of objects that are not calls, lost calls, argument
 * logging and shutdown. The server and its Recorder are static, so log checks may see lines from
 * other tests and search for distinctive markers.
 */
package tornetix.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import tornetix.logger.Logger;

public class RmcServiceTest {

    /**
     * Fails any test after 20 seconds, so a blocked socket read can't hang the run.
     */
    @Rule public Timeout timeout = Timeout.seconds(20);

    //------------------------------------------------------------------
    // calls and execs of the test

    public static class Pair extends MethodCall2<String, String, Integer> {
        /**
         * The result is a String; the arguments are a String and then an Integer.
         */
        public Pair(String a, Integer b) { super(a, b); }
    }

    static class PairExec extends MethodExec2<Pair, String, String, Integer> {
        @Override
        public String execute(String a, Integer b) {
            return a + "/" + b + "@" + getMethodCall().getRemoteSocketAddress();
        }
    }

    /**
     * Same signature as Pair but a different call class, so each can have its own execution and
     * log switches.
     */
    public static class Quiet extends Pair { public Quiet(String a, Integer b) { super(a, b); } }
    public static class NoArgsLogged extends Pair { public NoArgsLogged(String a, Integer b) { super(a, b); } }
    /**
     * Used only by the registration test, which registers it and unregisters it again.
     */
    public static class Temporary extends Pair { public Temporary(String a, Integer b) { super(a, b); } }

    public static class Fail extends MethodCall1<Object, String> {
        public Fail(String message) { super(message); }
    }

    /**
     * Holds the server's execution for the given number of milliseconds; used for the timing and
     * interruption tests.
     */
    public static class Sleep extends MethodCall1<String, Integer> {
        public Sleep(Integer millis) { super(millis); }
    }

    /**
     * Its execution returns a plain Object, which cannot be serialized back as a result.
     */
    public static class Unserializable extends MethodCall0<Object> {}

    public static class NotACall implements Serializable {
        /**
         * Set only if something runs this class's readObject; volatile because a server thread
         * would write it while the test thread reads it.
         */
        static volatile boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            read = true;
            in.defaultReadObject();
        }
    }

    /**
     * Copy-on-write lists, because server and client threads log while the test thread iterates
     * over the lines.
     */
    static class Recorder implements Logger {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

        public void log(String message) { lines.add(message); }
        public void logError(String message, Throwable t) { lines.add(message); errors.add(t); }

        boolean has(String part) {
            for(String line : lines) if(line.contains(part)) return true;
            return false;
        }

        /**
         * Waits up to about 5 seconds (100 rounds of 50 ms) for a matching line, then fails and
         * shows every line seen.
         */
        void await(String part) throws InterruptedException {
            for(int i = 0; i < 100 && !has(part); i++) Thread.sleep(50);
            assertTrue("no log line with: " + part + " in " + lines, has(part));
        }
    }

    static Recorder log;
    static RmcServerService server;

    @BeforeClass
    public static void startServer() {
        log = new Recorder();
        // Port 0 lets the OS pick the port; tests read it through getServerSocket.
        server = new RmcServerService(0, log);
        // A short interval lets serverSendsHeartbeatsAtItsInterval read two heartbeats within its
        // 1000 ms socket timeout.
        server.setHeartbeatInterval(100);
        server.registerMethod(Pair.class, new PairExec());
        // Turns off logging of this execution entirely; NoArgsLogged below turns off only its
        // arguments. logSwitchesOfExecAreHonoured checks both.
        server.registerMethod(Quiet.class, new PairExec() {
            @Override protected boolean isToLogMethodExecution() { return false; }
        });
        server.registerMethod(NoArgsLogged.class, new PairExec() {
            @Override protected boolean isToLogArgs() { return false; }
        });
        server.registerMethod(Fail.class, new MethodExec1<Fail, Object, String>() {
            @Override public Object execute(String message) {
                // The nested cause lets the test check that causes are migrated as well as the top
                // exception.
                throw new IllegalStateException(message, new IOException("inner"));
            }
        });
        server.registerMethod(Sleep.class, new MethodExec1<Sleep, String, Integer>() {
            @Override public String execute(Integer millis) {
                try {
                    Thread.sleep(millis);
                } catch(InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "slept";
            }
        });
        server.registerMethod(Unserializable.class, new MethodExec0<Unserializable, Object>() {
            @Override public Object execute() { return new Object(); }
        });
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /**
     * An instance field, so each test starts with an empty list, and closeClients closes every
     * client the test made.
     */
    final List<RmcClientService.Remote> clients = new ArrayList<RmcClientService.Remote>();

    RmcClientService.Remote client(int port) {
        // A client without a logger, tracked so it gets closed after the test.
        RmcClientService.Remote client = new RmcClientService.Remote(null, "localhost", port);
        clients.add(client);
        return client;
    }

    RmcClientService.Remote client() {
        return client(server.getServerSocket().getLocalPort());
    }

    @After
    public void closeClients() {
        for(RmcClientService.Remote client : clients) client.close();
    }

    //------------------------------------------------------------------
    // calls

    @Test
    public void remoteCallUnpacksArgumentsInOrderAndSeesCallerAddress() {
        // The expected prefix is the caller's loopback address as the call reports it; the port
        // after the colon varies.
        assertTrue(client().call(new Pair("a", 2)).startsWith("a/2@/127.0.0.1:"));
    }

    @Test
    public void concurrentCallsShareOneConnectionAndGetTheirOwnResults() throws Exception {
        final RmcClientService.Remote client = client();
        final AtomicInteger connects = new AtomicInteger();
        // Counting connects proves that the 40 calls below all travel over a single connection.
        client.addConnectionListener(() -> connects.incrementAndGet());
        // Eight threads running 40 calls make the calls overlap on the shared client.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> results = new ArrayList<Future<String>>();
            for(int i = 0; i < 40; i++) {
                final int n = i;
                results.add(pool.submit(() -> client.call(new Pair("t", n))));
            }
            // Each future must carry its own index n, so a result sent to the wrong caller would
            // fail here.
            for(int i = 0; i < 40; i++) assertTrue(results.get(i).get().startsWith("t/" + i + "@"));
            assertEquals(1, connects.get());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void remoteExceptionArrivesMigratedWithCauseAndStackTrace() {
        Throwable cause = assertThrows(RmcException.class, () -> client().call(new Fail("bad"))).getCause();
        // The cause is a ProxyException, and its message is the original's toString, which is why
        // it includes the class name.
        assertEquals("tornetix.util.ProxyException", cause.getClass().getName());
        assertEquals("java.lang.IllegalStateException: bad", cause.getMessage());
        // The original stack trace is kept, so the top frame is the execution's execute method.
        assertEquals("execute", cause.getStackTrace()[0].getMethodName());
        assertEquals("java.io.IOException: inner", cause.getCause().getMessage());
        // The server logs the original exception before migration: its message is just "bad",
        // while the migrated one reads "java.lang.IllegalStateException: bad".
        assertTrue(log.errors.stream().anyMatch(t -> "bad".equals(t.getMessage())));
    }

    @Test
    public void unserializableResultComesBackAsRmcException() {
        RmcException e = assertThrows(RmcException.class, () -> client().call(new Unserializable()));
        // The server's failure to serialize the result comes back as the cause instead of hanging
        // the call.
        assertTrue(e.getCause() instanceof NotSerializableException);
    }

    @Test
    public void interruptedCallFailsClearlyAndClientGoesOn() throws Exception {
        RmcClientService.Remote client = client();
        final Thread caller = Thread.currentThread();
        // Interrupts the calling thread about 200 ms into a 600 ms execution.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch(InterruptedException e) {
            }
            caller.interrupt();
        }).start();
        // The interrupted wait fails with an InterruptedIOException cause rather than returning
        // late.
        RmcIoException e = assertThrows(RmcIoException.class, () -> client.call(new Sleep(600)));
        assertTrue(e.getCause() instanceof InterruptedIOException);
        // The interrupt flag is still set after the failure; Thread.interrupted checks it and
        // clears it, so the next call can wait normally.
        assertTrue(Thread.interrupted());
        // A later, longer call on the same client succeeds, so the interruption didn't break the
        // client.
        assertEquals("slept", client.call(new Sleep(800)));
    }

    @Test
    public void inprocessCallRunsWithoutSocket() throws Exception {
        RmcClientService.Inprocess client = new RmcClientService.Inprocess(server);
        // In-process calls report the local host with port 0 as the caller address, since no
        // socket is involved.
        assertEquals("i/1@" + InetAddress.getLocalHost() + ":0", client.call(new Pair("i", 1)));
        assertEquals(InetAddress.getLocalHost(), client.getServerAddress().getAddress());
    }

    @Test
    public void duplicateRegistrationIsRefusedAndUnregisteredCallFails() {
        server.registerMethod(Temporary.class, new PairExec());
        // A second registration of the same call class throws instead of replacing the first.
        assertThrows(IllegalStateException.class, () -> server.registerMethod(Temporary.class, new PairExec()));
        server.unregisterMethod(Temporary.class);
        // After unregistering, the server answers the call with a failure saying no execution was
        // found.
        RmcException e = assertThrows(RmcException.class, () -> client().call(new Temporary("x", 0)));
        assertTrue(e.getCause().getMessage().contains("no method execution found"));
    }

    //------------------------------------------------------------------
    // connections

    @Test
    public void doNotKeepConnectionClosesClientAfterCall() {
        RmcClientService.Remote client = client().setConnectionMode(RmcClientService.Remote.ConnectionMode.DO_NOT_KEEP_CONNECTION);
        assertTrue(client.call(new Pair("a", 1)).startsWith("a/1@"));
        // In this mode the client closes itself after one call, so a second call fails with this
        // status message.
        assertEquals("illegal status: closed", assertThrows(IllegalStateException.class, () -> client.call(new Pair("a", 2))).getMessage());
    }

    @Test
    public void illegalArgumentsAreRefused() {
        RmcClientService.Remote client = client();
        // A timeout of 99 is refused; longCallReturnsWhileProbed shows that 400 is accepted.
        assertThrows(IllegalArgumentException.class, () -> client.setSocketTimeout(99));
        assertThrows(IllegalArgumentException.class, () -> client.setConnectionMode(null));
        assertThrows(IllegalArgumentException.class, () -> client.call(null));
    }

    /**
     * @return a loopback port the OS picked and that nothing listens on now
     */
    static int freePort() throws IOException {
        // Binding port 0 and closing again yields a port the OS picked, with nothing left
        // listening on it.
        try(ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void noServerGivesRmcIoException() throws IOException {
        int port = freePort();
        // Nothing listens on the port, so connecting fails and surfaces as an RmcIoException.
        assertThrows(RmcIoException.class, () -> client(port).call(new Pair("a", 1)));
    }

    @Test
    public void pendingCallFailsWhenAClientThreadDies() {
        RmcClientService.Remote client = client();
        // A listener that throws makes a client thread die; the pending call must then fail rather
        // than wait forever.
        client.addConnectionListener(() -> {
            throw new IllegalStateException("listener failed");
        });
        assertThrows(RmcIoException.class, () -> client.call(new Pair("a", 1)));
    }

    @Test
    public void closeEndsTheReceiverThreadWhileNotConnected() throws Exception {
        Recorder clientLog = new Recorder();
        // With no listener on the port, the client never connects, yet close must still end its
        // receiver thread, which it logs.
        RmcClientService.Remote client = new RmcClientService.Remote(clientLog, "localhost", freePort());
        client.close();
        clientLog.await("receiver thread termination");
    }

    @Test
    public void longCallReturnsWhileProbed() {
        // The 400 ms socket timeout is shorter than the 1500 ms execution, yet the call still
        // returns. A timeout therefore doesn't fail a call the server still reports as executing,
        // as the lost-call test shows from the other side.
        assertEquals("slept", client().setSocketTimeout(400).call(new Sleep(1500)));
    }

    @Test
    public void serverSendsHeartbeatsAtItsInterval() throws Exception {
        try(Socket s = new Socket("localhost", server.getServerSocket().getLocalPort())) {
            s.setSoTimeout(1000);
            // Flushing writes the stream header first, because the ObjectInputStream constructor
            // on each side blocks until it reads the peer's header.
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Heartbeats arrive as null objects; two of them must come within the 1000 ms timeout
            // at the 100 ms interval.
            assertEquals(null, in.readObject());
            assertEquals(null, in.readObject());
            out.writeObject(new EndOfSession());
            out.flush();
        }
    }

    @Test
    public void serverRefusesAnObjectThatIsNotACallBeforeReadingIt() throws Exception {
        try(Socket s = new Socket("localhost", server.getServerSocket().getLocalPort())) {
            s.setSoTimeout(5000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            // Sends an object that is not a call; the server has to refuse it without running its
            // readObject.
            out.writeObject(new NotACall());
            out.flush();
            try {
                // Drains until the server closes the connection; a reset ends the wait just as end
                // of stream does.
                while(s.getInputStream().read() != -1) {
                }
            } catch(SocketException e) {
            }
        }
        // Still false, so the server never deserialized the object.
        assertFalse(NotACall.read);
    }

    /**
     * A loopback peer speaking the protocol: each connection is handed to the script.
     */
    interface Script {
        /**
         * Connections are numbered from 1 in the order they are accepted.
         */
        void run(int connection, ObjectInputStream in, ObjectOutputStream out) throws Exception;
    }

    static ServerSocket peer(final Script script) throws IOException {
        // Listens on loopback only, with a backlog of 5.
        final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread("peer") {
            @Override public void run() {
                // Serves one connection at a time until the test closes the socket; accept then
                // throws, and isClosed ends the loop.
                for(int n = 1; !ss.isClosed(); n++) {
                    try(Socket s = ss.accept()) {
                        ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                        out.flush();
                        // Anything the script throws, such as the client hanging up, just ends
                        // that connection.
                        script.run(n, new ObjectInputStream(s.getInputStream()), out);
                    } catch(Exception e) {
                    }
                }
            }
        }.start();
        return ss;
    }

    @Test
    public void lostCallFailsWithMissingExecution() throws Exception {
        try(ServerSocket ss = peer((n, in, out) -> {
            // Never answers the call itself, only the execution probes.
            for(;;) {
                Object o = in.readObject();
                if(o instanceof GetExecutingMethods) {
                    // An empty set of executing calls tells the client that its call is not
                    // running anywhere.
                    out.writeObject(new RmcResultTransmitter(((MethodCall<?>) o).desc(),
                                                             new GetExecutingMethods.Result(new HashSet<MethodCall.Desc>()), null));
                    out.flush();
                }
            }
        })) {
            // A 200 ms timeout makes the client probe soon after sending the call.
            RmcClientService.Remote client = client(ss.getLocalPort()).setSocketTimeout(200);
            long start = System.nanoTime();
            RmcIoException e = assertThrows(RmcIoException.class, () -> client.call(new Pair("lost", 1)));
            assertTrue(e.getCause() instanceof MissingExecutionException);
            // The call must fail in under two seconds, so the first probes detect the lost call
            // rather than a long wait.
            assertTrue(System.nanoTime() - start < 2000000000L);
        }
    }

    @Test
    public void nextCallConnectsAgainAfterConnectionBreaks() throws Exception {
        try(ServerSocket ss = peer((n, in, out) -> {
            Object o;
            // Skips null heartbeats until the actual call arrives.
            while((o = in.readObject()) == null) {
            }
            // Answers with the connection number, then the script returns and the socket closes,
            // so the second call needs a new connection and gets answer2.
            out.writeObject(new RmcResultTransmitter(((MethodCall<?>) o).desc(), "answer" + n, null));
            out.flush();
        })) {
            Recorder clientLog = new Recorder();
            RmcClientService.Remote client = new RmcClientService.Remote(clientLog, "localhost", ss.getLocalPort());
            clients.add(client);
            assertEquals("answer1", client.call(new Pair("a", 1)));
            // Waits until the client has seen the socket close, so the next call really
            // reconnects.
            clientLog.await("socket closed");
            assertEquals("answer2", client.call(new Pair("a", 2)));
        }
    }

    //------------------------------------------------------------------
    // logging

    @Test
    public void callIsLoggedWithRenderedArgs() {
        // The null argument is rendered as "-", and the space and ampersand are escaped as "+" and
        // "%26".
        client().call(new Pair("x y&z", null));
        // The pattern puts the call class between colons, checks only that the other fields are
        // numbers, and ends with the rendered arguments separated by a space.
        assertTrue(log.lines.toString(), log.lines.stream().anyMatch(l -> l.matches(".*\\[\\d+\\.\\d+\\]\\d+:Pair:\\d+:-?\\d+:\\d+ x\\+y%26z -")));
    }

    @Test
    public void renderArgRendersNullStringsAndCollections() {
        assertEquals("-", server.renderArg(null));
        assertEquals("a+b%26c", server.renderArg("a b&c"));
        // A collection renders as braces around its elements, comma-separated, each element
        // rendered by the same rules.
        assertEquals("{1,-,a+b}", server.renderArg(Arrays.asList(1, null, "a b")));
    }

    @Test
    public void logSwitchesOfExecAreHonoured() {
        RmcClientService.Remote client = client();
        client.call(new Quiet("quiet", 1));
        client.call(new NoArgsLogged("hidden", 2));
        // Quiet logs no line at all; NoArgsLogged logs the call but keeps its argument out of the
        // log.
        assertFalse(log.has(":Quiet:"));
        assertTrue(log.has(":NoArgsLogged:"));
        assertFalse(log.has("hidden"));
    }

    //------------------------------------------------------------------
    // shutting down

    @Test
    public void clientCloseEndsSessionAndServerCloseStops() throws Exception {
        Recorder own = new Recorder();
        // A separate server with its own log, so closing it leaves the shared server running.
        RmcServerService s = new RmcServerService(0, own);
        try {
            s.registerMethod(Pair.class, new PairExec());
            RmcClientService.Remote client = client(s.getServerSocket().getLocalPort());
            client.call(new Pair("a", 1));
            client.close();
            // Closing the client makes the server log the end of that session.
            own.await("end of session.");
        } finally {
            s.close();
        }
        // Once close returns, the server reports itself stopped.
        assertEquals(RmcServerService.Status.STOPPED, s.getStatus());
    }
}
