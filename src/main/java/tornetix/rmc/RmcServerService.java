/*
 * Runs a socket server that reads serialized MethodCall objects from each connection, runs each
 * with the MethodExec registered for the call's exact class, and writes the results back. The
 * constructor binds the port and starts an accept thread. Each accepted socket becomes a Session
 * whose receiver thread starts one exec thread per ordinary call, and whose sender thread writes
 * results from a queue in completion order. When the queue stays empty for a heartbeat interval,
 * the sender writes a null object. A session closes once both its receiver and sender stop, and
 * close() ends the loops at their next status check.
 */
package tornetix.rmc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tornetix.io.IoUtils;
import tornetix.logger.FileLogger;
import tornetix.logger.Logger;
import tornetix.time.Time;
import tornetix.util.ProxyException;

public class RmcServerService implements Closeable {

    /**
     * Used both for the server and for each session's receiver and sender threads; a session is
     * closed only when both of its threads reach STOPPED.
     */
    public enum Status {
        STARTING,
        RUNNING,
        STOPPED,
    };

    /**
     * One accepted connection: its receiver and sender threads share a result queue and the
     * executingDescs set, and it ends when both threads stop.
     */
    static class Session {

        /**
         * Pairs a call, kept for logging, with the transmitter that the sender writes to the
         * socket.
         */
        private static class QueuedResult {

            final MethodCall<?> call;
            final RmcResultTransmitter transmitter;

            QueuedResult(MethodCall<?> c, RmcResultTransmitter t) {
                this.call = c;
                this.transmitter = t;
            }
        }

        /**
         * Counter shared by all sessions, so the first session gets id 0, the next 1, and so on.
         */
        private static int nextSessionId = 0;
        private final int id;
        private final Socket socket;
        private final RmcServerService server;
        /**
         * Volatile because the sender reads receiverStatus to decide when to exit, and each
         * thread's exit path reads both in closeIfFinished.
         */
        private volatile Status receiverStatus, senderStatus;
        /**
         * Descs of calls whose exec thread was started but whose result has not yet been sent;
         * guarded by its own monitor, since the receiver adds to it and takes snapshots while the
         * sender removes from it.
         */
        private final Set<MethodCall.Desc> executingDescs = new HashSet<MethodCall.Desc>();


        Session(Socket s, RmcServerService srv) {
            // Locks Session.class so two sessions built at once never read the same counter value.
            synchronized(getClass()) {
                this.id = nextSessionId ++;
            }

            this.socket = s;
            this.server = srv;
            this.receiverStatus = Status.STARTING;
            this.senderStatus = Status.STARTING;
        }


        /**
         * Configures the socket, registers the session, then starts the receiver and sender
         * threads and returns at once; the accept loop calls it on its own thread.
         */
        public void serve() {
            try {

                logSession("new session, connection:" +
                           this.socket.getRemoteSocketAddress().toString());
                // The value is read here, so a later setSocketTimeout changes only new sessions;
                // with a timeout, blocked reads wake up so readCall can re-check the server
                // status.
                if(server.socketTimeout != null)
                    this.socket.setSoTimeout(server.socketTimeout);
                this.socket.setTcpNoDelay(true);
                this.socket.setKeepAlive(true);

                this.server.addSession(this);

            } catch(IOException e) {
                logSessionError("", e);
                // No threads have been started yet, so both statuses are set here to let
                // closeIfFinished remove the session and close the socket.
                receiverStatus = senderStatus = Status.STOPPED;
                closeIfFinished();
                return;
            }


            // Exec threads and the receiver put results here and the sender takes them, so results
            // go out in the order calls finish, not the order they arrived.
            final BlockingQueue<QueuedResult> resultQueue =
                new LinkedBlockingQueue<QueuedResult>();


            // Receiver
            new Thread("rmcd.receiver:" + id) {

                @Override
                public void run() {
                    ObjectInputStream in = null;
                    try {
                        try {

                            in = new ObjectInputStream
                                (new BufferedInputStream(server.inStream(socket.getInputStream())));
                            // a message must be a method call: any other class is refused before it is read
                            final ObjectInputFilter processFilter = in.getObjectInputFilter();
                            // Any filter the stream already had is kept and consulted for
                            // everything not rejected here; with none, the decision is left
                            // UNDECIDED. Depth 1 is the top-level object of each read.
                            in.setObjectInputFilter(info ->
                                (info.depth() == 1 && info.serialClass() != null &&
                                 !MethodCall.class.isAssignableFrom(info.serialClass())) ? ObjectInputFilter.Status.REJECTED :
                                (processFilter == null) ? ObjectInputFilter.Status.UNDECIDED : processFilter.checkInput(info));

                        } catch(IOException e) {
                            logSessionError("", e);
                            return;
                        }

                        // Set only after the stream opens; if opening fails, the finally block
                        // still marks the receiver STOPPED.
                        receiverStatus = Status.RUNNING;
                        // Ends when close() changes the server status, when the peer sends
                        // EndOfSession, or when reading fails.
                        while(server.getStatus() == Status.RUNNING) {
                            final MethodCall<?> call = readCall(in);
                            if(call == null) return;

                            boolean log = server.shouldLogCall(call);
                            if(log) server.logCallMessage(RmcServerService.callId(call),
                                                          server.toMethodCallExecutionString(call));

                            // EndOfSession is logged if shouldLogCall allows, but it is never
                            // executed; returning lets the finally block stop the receiver, after
                            // which the sender exits once a poll finds the queue empty.
                            if(call instanceof EndOfSession) {
                                logSession("end of session.");
                                return;
                            }

                            // Answered on the receiver thread with no exec thread and no
                            // executingDescs entry; the reply holds a copy of the set taken under
                            // its lock, so later changes do not affect it.
                            if(call instanceof GetExecutingMethods) {
                                try {
                                    Set<MethodCall.Desc> executing;
                                    synchronized(executingDescs) {
                                        executing = new HashSet<MethodCall.Desc>(executingDescs);
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    for(MethodCall.Desc d : executing) {
                                        sb.append(sb.length() == 0 ? "" : ", ");
                                        sb.append(d.toString());
                                    }

                                    logSession(executing.size() + " executings: " + sb);
                                    resultQueue.put(new QueuedResult(call, new RmcResultTransmitter
                                                                     (call.desc(),
                                                                      new GetExecutingMethods.Result(executing),
                                                                      null)));
                                } catch(InterruptedException e) {
                                }

                                // An interrupted put drops the reply, and the loop goes on to the
                                // next call.
                                continue;
                            }

                            // Added before the exec thread starts, so a later GetExecutingMethods
                            // includes this call until the sender has tried to write its result.
                            synchronized(executingDescs) {
                                executingDescs.add(call.desc());
                            }

                            // Each call runs on its own thread, named after the session id and the
                            // call description, so calls from one session can run concurrently.
                            new Thread("rmcd.exec:" + id + ":" +
                                       server.describeCall(call)) {
                                public void run() {
                                    try {
                                        RmcResultTransmitter transmitter = executeCall(call);
                                        resultQueue.put(new QueuedResult(call, transmitter));
                                    } catch(InterruptedException e) {
                                    }
                                }
                            }.start();
                        }
                    } finally {
                        try {
                            if(in != null) in.close();
                        } catch(IOException e) {
                        }

                        // Lets the sender stop once its next poll finds the queue empty.
                        receiverStatus = Status.STOPPED;
                        closeIfFinished();
                    }
                }

                // Returns the next non-null call, or null when the server stops running, the
                // connection fails or a class cannot be loaded; a socket timeout only re-checks
                // the server status, and a null object read from the stream is skipped.
                private MethodCall<?> readCall(ObjectInputStream in) {
                    try {
                        while(server.getStatus() == Status.RUNNING) {
                            try {
                                MethodCall<?> call = (MethodCall<?>) in.readObject();
                                if(call != null) {
                                    // Links the call to this session so callId can log the session
                                    // id.
                                    call.setSession(Session.this);
                                    return call;
                                }
                            } catch(SocketTimeoutException e) {
                            }
                        }
                        return null;
                    } catch(IOException e) {
                        logSessionError("receiver, unexpected end of connection.", e);
                        return null;
                    } catch(ClassNotFoundException e) {
                        logSessionError("receiver, class not found: " + e.getMessage(), e);
                        return null;
                    }
                }
            }.start();




            // Sender
            new Thread("rmcd.sender:" + id) {

                @Override
                public void run() {
                    ObjectOutputStream out = null;
                    try {
                        try {
                            // The output stream is opened on this separate thread, so this side's
                            // stream header is sent at the first flush even while the receiver
                            // blocks reading the peer's header.
                            out = new ObjectOutputStream
                                (new BufferedOutputStream(server.outStream(socket.getOutputStream())));
                        } catch(IOException e) {
                            logSessionError("", e);
                            return;
                        }

                        while(true) {
                            QueuedResult entry = null;
                            try {
                                // Waits at most heartbeatInterval ms; the field is read on every
                                // loop, so setHeartbeatInterval also changes running sessions.
                                entry = resultQueue.poll(server.heartbeatInterval,
                                                         TimeUnit.MILLISECONDS);
                                // An empty poll after the receiver has stopped ends the sender;
                                // while the receiver runs, an empty poll sends a heartbeat.
                                if(entry == null && receiverStatus == Status.STOPPED)
                                    break;

                                // A null object is the heartbeat; otherwise the transmitter
                                // carries the call's desc, result and error.
                                out.writeObject((entry == null) ? null : entry.transmitter);
                                if(entry != null)
                                    logSession("send:" + entry.call);
                                out.flush();
                                // reset clears the stream's record of objects already written, so
                                // a later result is sent in full rather than as a back-reference,
                                // and the stream does not keep every result alive.
                                out.reset();

                            } catch(IOException e) {
                                String message = (entry == null) ? "sending a heartbeat failed." :
                                    "sending a result failed, method:" +
                                    server.toMethodCallExecutionString(entry.call);
                                logSession(message);
                                // A failed write ends the sender, while an interrupted poll just
                                // loops again.
                                break;
                            } catch(InterruptedException e) {
                            } finally {
                                // Runs even if the write failed, so a call's desc leaves
                                // executingDescs once the sender has tried to send its result.
                                if(entry != null) {
                                    synchronized(executingDescs) {
                                        executingDescs.remove(entry.transmitter.desc());
                                    }
                                }
                            }
                        }

                    } finally {

                        try {
                            if(out != null) out.close();
                        } catch(IOException e) {
                        }

                        senderStatus = Status.STOPPED;
                        closeIfFinished();
                    }
                }
            }.start();

        }


        // close this session if both receive and send threads are stopped.
        private synchronized void closeIfFinished() {
            // Synchronized so the receiver's and sender's exit checks run one at a time; the
            // session is removed from the server before its socket is closed.
            if(receiverStatus == Status.STOPPED && senderStatus == Status.STOPPED) {
                server.removeSession(Session.this);

                try {
                    socket.close();
                } catch(Exception e) {
                    logSessionError("", e);
                }
                logSession("session closed.");

            }
        }



        /**
         * Runs on an exec thread: any Throwable from executeMethod is passed through
         * ProxyException.migrate and becomes the error sent back in place of a result.
         */
        private RmcResultTransmitter executeCall(MethodCall<?> call) {
            Object result = null;
            Throwable error = null;
            try {
                result = server.executeMethod(call);
            } catch(Throwable t) {
                error = ProxyException.migrate(t);
            }

            try {

                // Checked here so a result that cannot be serialized is replaced by a null result
                // with the exception as its error, rather than failing the sender's write and
                // ending the session.
                IoUtils.testSerializability(result);

            } catch(NotSerializableException e) {
                logSessionError("failed to serialize the result.", e);
                result = null;
                error = e;
            } catch(IOException e) {
                logSessionError("failed to serialize the result.", e);
                result = null;
                error = e;
            }

            // The result and error go out together under the call's desc, which the sender also
            // uses to clear executingDescs.
            return new RmcResultTransmitter(call.desc(), result, error);
        }


        //--------------------------------
        // logging methods

        private void logSession(String msg) {
            server.logCallMessage(Integer.toString(this.id), msg);
        }

        private void logSessionError(String msg, Throwable t) {
            server.logCallError(Integer.toString(this.id), msg, t);
        }


        //--------------------------------
        // accessors

        Socket getSocket() {
            return this.socket;
        }

    }


    //------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        // Expects exactly one argument, the port; a non-numeric port makes parseInt throw. The
        // constructor starts the server's own thread, so main can return while the server keeps
        // running.
        if(args.length != 1) {
            System.out.println("args: [port]");
            return;
        }
        int port = Integer.parseInt(args[0]);
        // The log file name carries the start time to the second.
        File logFile = new File("rmcd." + new SimpleDateFormat("yyyy-MMdd-HHmmss").format(Time.nowDate()) +
                                ".log");
        new RmcServerService(port, new FileLogger(logFile));
    }


    //------------------------------------------------------------------

    private final String logPrefix;
    /**
     * Volatile because the accept and receiver threads poll it to decide when to stop.
     */
    private volatile Status status;
    private final ServerSocket serverSocket;
    private final Logger logger;
    /**
     * Numbers each call class in the order it is first rendered for a log line; entries are only
     * added, never removed.
     */
    private final Map<Class<? extends MethodCall<?>>, Integer> methodIds;
    /**
     * Keyed by exact call class; guarded by its own monitor because registration can happen while
     * sessions look up execs.
     */
    private final Map<Class<? extends MethodCall<?>>, MethodExec<?, ?>> methodExecs;
    /**
     * Applied to each new session's socket; 3 minutes is 180000 ms, and null leaves the socket's
     * timeout unset.
     */
    private Integer socketTimeout = (int) TimeUnit.MINUTES.toMillis(3);
    /**
     * Also how long an idle sender waits before writing a heartbeat; 15 seconds is 15000 ms.
     */
    private volatile int heartbeatInterval = (int) TimeUnit.SECONDS.toMillis(15);
    /**
     * Live sessions, added in serve and removed when a session closes; guarded by its own monitor.
     */
    private final Set<Session> sessions = new HashSet<Session>();



    /**
     * Binds the port and starts the accept thread before returning, so the service is live once
     * constructed; an IOException while reading the version resource or binding is logged and
     * rethrown unchecked.
     */
    public RmcServerService(int port, Logger logger) {
        this.logPrefix = "[rmcd." + port + "]";
        this.status = Status.STARTING;
        this.logger = logger;
        this.methodIds = new HashMap<Class<? extends MethodCall<?>>, Integer>();
        this.methodExecs = new HashMap<Class<? extends MethodCall<?>>, MethodExec<?, ?>>();

        try {
            String version = new String(IoUtils.getStreamData(getClass().getResourceAsStream("/version.rmc")));
            logMessage("rmc version: " + version);

            serverSocket = new ServerSocket(port);
            // accept waits at most 30 seconds, so the loop re-checks the status at least that
            // often.
            serverSocket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(30));

        } catch(IOException e) {
            logError("", e);
            throw new RuntimeException(e);
        }
        // Set before the accept thread starts, since its loop runs only while the status is
        // RUNNING.
        this.status = Status.RUNNING;



        // main loop
        new Thread("rmcd:" + port) {
            @Override
            public void run() {
                while(getStatus() == Status.RUNNING) {
                    try {
                        // serve returns after starting the session's threads, so one slow client
                        // does not block accepting the next; other exceptions are logged and the
                        // loop goes on.
                        new Session(serverSocket.accept(), RmcServerService.this).serve();
                    } catch(SocketTimeoutException e) {
                    } catch(Exception e) {
                        logError("main loop", e);
                    }
                }
                logMessage("main loop, server closed.");
            }
        }.start();


        logMessage("rmc service started.");
    }


    @Override
    public void close() throws IOException {
        // Closing the socket makes a pending accept fail; the status becomes STOPPED even if
        // closing throws, so every status-checking loop ends.
        try {
            serverSocket.close();
        } finally {
            this.status = Status.STOPPED;
            logMessage("rmc service stopped.");
        }
    }


    //------------------------------------------------------------------
    // accessor methods

    public Status getStatus() {
        return status;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Takes effect for sessions accepted afterwards; null means no timeout is set on their
     * sockets.
     */
    public void setSocketTimeout(Integer value) {
        this.socketTimeout = value;
        logMessage("set socket timeout: " + socketTimeout);
    }

    public void setHeartbeatInterval(int value) {
        this.heartbeatInterval = value;
        logMessage("set heartbeat interval: " + heartbeatInterval);
    }




    //------------------------------------------------------------------
    // Registeration and unregistration of method execution


    public <CallType extends MethodCall<?>,
             ExecType extends MethodExec<CallType, ?>> void registerMethod
        (final Class<? extends CallType> callType, ExecType exec) {

        logMessage("registering method, call:" + callType.getName() + ", exec:" + exec.getClass().getName());
        synchronized(methodExecs) {
            // A call class may have at most one exec; a second registration is logged and refused
            // with IllegalStateException, and the first stays in place.
            if(methodExecs.containsKey(callType)) {
                String message = "duplicated method registration, call:" +
                    callType.getName();
                logMessage(message);
                throw new IllegalStateException(message);
            }
            methodExecs.put(callType, exec);
        }
    }


    /**
     * Removing a class that was never registered does nothing; later calls of a removed class fail
     * in invokeMethod with IllegalStateException.
     */
    public void unregisterMethod(final Class<? extends MethodCall<?>> callType) {
        logMessage("unregistering method, call:" + callType.getName());
        synchronized(methodExecs) {
            methodExecs.remove(callType);
        }
    }




    //------------------------------------------------------------------


    private void addSession(Session session) {
        synchronized(sessions) {
            sessions.add(session);
        }
    }

    private void removeSession(Session session) {
        synchronized(sessions) {
            sessions.remove(session);
        }
    }



    private MethodExec<MethodCall<Object>, ?> findMethodExec(MethodCall<?> call) {
        synchronized(methodExecs) {
            // Matches the call's runtime class exactly, so a subclass of a registered call class
            // finds no exec unless it is registered itself.
            return (MethodExec<MethodCall<Object>, ?>) methodExecs.get(call.getClass());
        }
    }


    /**
     * A call with no registered exec is always logged; otherwise the exec decides.
     */
    protected boolean shouldLogCall(MethodCall<?> call) {
        MethodExec<?, ?> exec = findMethodExec(call);
        return (exec == null || exec.isToLogMethodExecution());
    }


    /**
     * Hook for subclasses to wrap each session's socket input, called once per session before the
     * object stream is built; here it returns the stream unchanged.
     */
    protected InputStream inStream(InputStream in) throws IOException {
        return in;
    }


    /**
     * Output counterpart of inStream, applied once per session by the sender thread.
     */
    protected OutputStream outStream(OutputStream out) throws IOException {
        return out;
    }


    /**
     * Logs the outcome and rethrows any RuntimeException or Error unchanged, so executeCall turns
     * it into the error sent back.
     */
    protected Object executeMethod(MethodCall<?> methodcall) {
        try {
            Object result = invokeMethod(methodcall);

            if(shouldLogCall(methodcall))
                logCallMessage(callId(methodcall), "exec-ok");
            return result;
        } catch(RuntimeException e) {
            logCallError(callId(methodcall), "exec-error:" + toMethodCallExecutionString(methodcall), e);
            throw e;
        } catch(Error e) {
            logCallError(callId(methodcall), "exec-error:" + toMethodCallExecutionString(methodcall), e);
            throw e;
        }
    }


    /**
     * Formats as sessionId.callSequence: session 3 with sequence 7 gives 3.7, no session gives .7,
     * and no desc gives 3.-.
     */
    private static String callId(MethodCall<?> call) {
        return ((call.getSession() == null) ? "" : call.getSession().id) + "." +
            ((call.desc() == null) ? "-" : call.desc().callSequence);
    }


    /**
     * Throws IllegalStateException when no exec is registered for the call's class.
     */
    private Object invokeMethod(MethodCall<?> call) {

        MethodExec<MethodCall<Object>, ?> exec = findMethodExec(call);
        if(exec == null) throw new IllegalStateException
                             ("no method execution found: " +
                              call.getClass());

        try {
            // The exec holds the current call while execute runs and is reset even if execute
            // throws; one exec instance serves every call of its class, including calls on
            // concurrent exec threads.
            exec.setMethodCall((MethodCall<Object>)call);
            return exec.execute((MethodCall<Object>)call);
        } finally {
            exec.resetMethodCall();
        }
    }


    /**
     * Joins the class's method id and simple name with the desc, or with - when there is no desc;
     * the result also names each exec thread.
     */
    protected String describeCall(MethodCall<?> call) {
        return renderClassOfMethod((Class<? extends MethodCall<?>>) call.getClass()) + ":" +
            ((call.desc() == null) ? "-" : call.desc().toString());
    }


    /**
     * Adds the rendered arguments only when an exec is registered and asks for argument logging.
     */
    protected String toMethodCallExecutionString(MethodCall<?> method) {
        MethodExec<MethodCall<Object>, ?> exec = findMethodExec(method);
        StringBuilder sb = new StringBuilder();
        sb.append(describeCall(method));

        if(exec != null && exec.isToLogArgs()) {
            sb.append(" " + exec.renderMethodArgs(this, (MethodCall<Object>)method));
        }

        return sb.toString();
    }


    /**
     * Assigns ids in first-seen order under the methodIds lock and logs each new mapping once: the
     * first class rendered gets 0 and renders as 0:SimpleName, and the second gets 1.
     */
    protected String renderClassOfMethod(Class<? extends MethodCall<?>> classOfMethod) {
        Integer id;
        synchronized(methodIds) {
            id = methodIds.get(classOfMethod);
            if(id == null) {
                id = methodIds.size();
                methodIds.put(classOfMethod, id);
                logMessage("method-id:" + id + "\t" + classOfMethod.getName());
            }
        }
        return id.toString() + ":" + classOfMethod.getSimpleName();
    }


    /**
     * Null renders as -, strings are URL-encoded in UTF-8, and collections render recursively
     * inside braces: a list holding "a b" and null gives {a+b,-}.
     */
    protected String renderArg(Object arg) {
        if(arg == null) return "-";

        if(arg instanceof String) {
            try {
                return java.net.URLEncoder.encode((String)arg, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                return arg.toString();
            }
        }
        if(arg instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for(Object item : (Collection<?>)arg) {
                sb.append(sb.length() == 0 ? "" : ",");
                sb.append(renderArg(item));
            }
            return "{" + sb.toString() + "}";
        }

        return arg.toString();
    }




    //--------------------------------
    // logging methods

    private void logMessage(String message) {
        logger.log(logPrefix + message);
    }

    /**
     * Every server log line starts with the port prefix; call lines add the session id or call id
     * in brackets.
     */
    private void logCallMessage(String id, String message) {
        logger.log(logPrefix + "[" + id + "]" + message);
    }

    private void logError(String message, Throwable t) {
        logger.logError(logPrefix + message, t);
    }

    private void logCallError(String id, String message, Throwable t) {
        logger.logError(logPrefix + "[" + id + "]" + message, t);
    }




    //------------------------------
    // deprecated methods

    @Deprecated
    public void start() {}


}
