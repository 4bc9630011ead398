/*
 * Runs remote method calls on behalf of blocking callers, or executes them in process. In the
 * socket-based variant, call() registers a one-shot queue in pendingCalls keyed by the call's
 * descriptor and puts the call on callQueue. A sender thread writes each queued call to an
 * ObjectOutputStream, and a receiver thread reads RmcResultTransmitter replies and hands each to
 * the matching queue. Both threads and callers share pendingCalls and the connection fields under
 * one ReentrantLock, and connectedCondition lets the receiver wait until the sender has opened a
 * socket. An I/O failure closes the connection and fails every pending call, while idle polling
 * sends a GetExecutingMethods probe so that calls the server does not report are failed.
 */
package tornetix.rmc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tornetix.logger.Logger;

/**
 * RMC client invokes remote method and holds state of the call.
 */
public abstract class RmcClientService implements Closeable {

    /**
     * Combined with the instance id to name the threads, e.g. "rmcc.sender:0" and
     * "rmcc.receiver:0".
     */
    private static final String THREAD_PREFIX = "rmcc";

    /**
     * @return address of remote server
     */
    public abstract InetSocketAddress getServerAddress();

    /**
     * Call remote method
     */
    public abstract <ResultType> ResultType call(MethodCall<ResultType> method) throws RmcException;

    @Override
    public abstract void close();

    /**
     * The constructor starts both worker threads at once, and they run until status leaves RUNNING
     * through close() or an unexpected throwable.
     */
    public static class Remote extends RmcClientService {

        public static interface ConnectionListener {
            /**
             * Called just after connection is established.
             */
            public void connected();
        }

        /**
         * Exactly one field is non-null, depending on the constructor used, and call() uses result
         * == null to tell an I/O failure from a delivered reply.
         */
        private static class Outcome {
            final RmcResultTransmitter result;
            final IOException ioError;

            Outcome(RmcResultTransmitter result) {
                this.result = result;
                this.ioError = null;
            }

            Outcome(IOException ioError) {
                this.result = null;
                this.ioError = ioError;
            }

        }

        /**
         * Both thread loops recheck this on each pass, and call() refuses work in any state but
         * RUNNING.
         */
        private static enum Status {
            RUNNING, CLOSED, UNEXPECTED_TERMINATION
        }

        /**
         * Static counter shared by all instances and incremented under the Remote.class monitor;
         * the id it gives appears in thread names and log prefixes.
         */
        private static int instanceCount = 0;
        private final int id;

        private final Logger                  logger;
        private final ClassLoader             classLoader;
        private final InetSocketAddress       serverAddress;
        /**
         * Set by the sender in connect() and cleared by closeConnection(); the receiver reads it
         * to build its input stream.
         */
        private volatile Socket               socket;
        /**
         * Non-null only while connected; the sender treats null as "connect first".
         */
        private ObjectOutputStream            objectOut;
        /**
         * Built lazily by the receiver on its first read after a connect, because the
         * ObjectInputStream constructor blocks until the stream header arrives.
         */
        private ObjectInputStream             objectIn;
        private final List<ConnectionListener>       connectionListeners = new ArrayList<ConnectionListener>();
        /**
         * In milliseconds; the default is 3 × 60000 = 180000. Null means no connect or read
         * timeout and an unbounded sender poll.
         */
        private Integer                              socketTimeout       = (int) TimeUnit.MINUTES.toMillis(3);
        private ConnectionMode                       connectionMode      = ConnectionMode.KEEP_CONNECTION;

        private final ReentrantLock                            lock             = new ReentrantLock();
        private final Condition                                connectedCondition = lock.newCondition();
        /**
         * One unbounded queue per outstanding call. Its entry is removed by whichever comes first:
         * the receiver's dispatch, invalidateCall, or an interrupted caller.
         */
        private final Map<MethodCall.Desc, LinkedBlockingQueue<Outcome>> pendingCalls  = new HashMap<MethodCall.Desc, LinkedBlockingQueue<Outcome>>();
        /**
         * Filled by call() and close(), and drained only by the sender thread.
         */
        private final LinkedBlockingQueue<MethodCall<?>>              callQueue        = new LinkedBlockingQueue<MethodCall<?>>();
        private volatile Status status;

        public Remote(Logger logger, String host, int port) {
            this(logger, null, host, port);
        }

        public Remote(Logger logger, InetSocketAddress serverAddress) {
            this(logger, null, serverAddress);
        }

        public Remote(final Logger logger, final ClassLoader classloader, final String host, final int port) {
            this(logger, classloader, new InetSocketAddress(host, port));
        }

        public Remote(final Logger logger, final ClassLoader classloader, final InetSocketAddress serverAddress) {
            this.logger        = logger;
            // A null class loader falls back to the constructing thread's context loader, which
            // the receiver later uses to resolve reply classes.
            this.classLoader   = (classloader == null) ? Thread.currentThread().getContextClassLoader() : classloader;
            this.serverAddress = serverAddress;

            synchronized(Remote.class) {
                this.id= instanceCount++;
            }
            log("new rmc client, id:" + id + ", server:" + this.serverAddress);

            // Set before the threads start so that their loops begin in RUNNING.
            status = Status.RUNNING;

            // start sender thread:
            new Thread(THREAD_PREFIX + ".sender:" + id) {
                @Override
                public void run() {
                    try {
                        // An IOException here fails the pending calls but keeps the loop alive, so
                        // the next queued call reconnects through ensureConnected.
                        while (status == Status.RUNNING) {
                            try {
                                sendMethod(takeNextMethod());
                            } catch (IOException e) {
                                onIoError(e);
                            }
                        }
                        log("sender thread termination: " + this.getName() + " " + status);

                    } catch (Throwable e) {
                        status = Status.UNEXPECTED_TERMINATION;

                        final UnexpectedThreadTerminationException ex = new UnexpectedThreadTerminationException(e);
                        logError("unexpected sender thread termination", ex);
                        throw ex;

                    } finally {
                        // Runs on every exit so that no caller stays blocked on its queue; the
                        // message becomes "client closed" or "client unexpected_termination".
                        onIoError(new IOException("client " + status.name().toLowerCase()));
                    }
                }

                private MethodCall<?> takeNextMethod() throws InterruptedException {
                    // A timeout with calls still pending yields a GetExecutingMethods probe, which
                    // is not registered in pendingCalls; with none pending, it yields null, which
                    // sendMethod ignores.
                    final MethodCall<?> m = callQueue.poll(pollTimeoutMillis(), TimeUnit.MILLISECONDS);
                    if (m == null) {
                        return hasPendingCalls() ? new GetExecutingMethods() : null;
                    } else {
                        return m;
                    }
                }

                private long pollTimeoutMillis() {
                    // Half the socket timeout, so with the default 180000 ms the sender wakes
                    // every 90000 ms.
                    return (socketTimeout == null) ? Long.MAX_VALUE : (socketTimeout/2);
                }

                private void sendMethod(final MethodCall<?> m) throws IOException {
                    if (m == null) return;

                    // Holding the lock keeps the sequence update, any reconnect and the write
                    // atomic with respect to onIoError and closeConnection on the other threads.
                    lock.lock(); try {
                        // This must happen before the write: handleExecutingMethods only considers
                        // descriptors whose callSequence is positive and below the probe's.
                        m.desc().updateCallSequence();
                        ensureConnected();
                        writeAndFlush(m);
                    } finally {
                        lock.unlock();
                    }
                    log("snd: " + m);
                }

                private void ensureConnected() throws IOException {
                    try {
                        // Null means either never connected or disconnected by closeConnection
                        // after an error.
                        if (objectOut == null) {
                            connect();
                        }

                        /* just check connection is alive */
                        writeAndFlush(null);

                    } catch (IOException e) {
                        /* become connected when a new method is asked assuming that currently asked method
                         * has been failed because of connection trouble. */
                        connect();
                        writeAndFlush(null);
                    }
                }

                private void connect() throws IOException {
                    // Drops any half-open streams and socket before opening a new one.
                    closeConnection();
                    try {
                        socket = new Socket();
                        socket.setTcpNoDelay(true);
                        socket.setKeepAlive(true);

                        // With no timeout, the connect blocks indefinitely and reads never time
                        // out.
                        if (socketTimeout == null) {
                            socket.connect(serverAddress);
                        } else {
                            socket.connect(serverAddress, socketTimeout);
                            socket.setSoTimeout(socketTimeout);
                        }

                        // outStream lets subclasses wrap the raw stream before buffering and
                        // serialization.
                        objectOut = new ObjectOutputStream(new BufferedOutputStream(outStream(socket.getOutputStream())));

                        log("connected:" + socket.getLocalPort());
                        // The caller, sendMethod, holds the lock, which signalAll requires.
                        // Listeners run on the sender thread while the lock is still held, on
                        // every reconnect.
                        connectedCondition.signalAll();
                        for (ConnectionListener l : connectionListeners) {
                            l.connected();
                        }

                        /*
                         *  Not to block sender thread by object input stream construction.
                         *  See getObjectInput() call of receiver thread.
                         */
                    } catch (IOException e) {
                        // Ensures a failed connect leaves all fields null before the error reaches
                        // ensureConnected.
                        closeConnection();
                        throw e;
                    }
                }

                private void writeAndFlush(Object obj) throws IOException {
                    // reset() after flush clears the stream's back-reference table, so objects
                    // sent again in later calls are written in full rather than as references to
                    // earlier, possibly changed copies.
                    final ObjectOutputStream out = objectOut;
                    out.writeObject(obj);
                    out.flush();
                    out.reset();
                }
            }.start();

            // start receiver thread:
            new Thread(THREAD_PREFIX + ".receiver:" + id) {
                @Override
                public void run() {
                    try {
                        while (status == Status.RUNNING) {
                            // readResult returns null for timeouts, errors and unexpected objects,
                            // and dispatchResult ignores null, so the loop just rechecks status.
                            dispatchResult(readResult());
                        }
                        log("receiver thread termination: " + this.getName() + " " + status);

                    } catch (Throwable e) {
                        status = Status.UNEXPECTED_TERMINATION;

                        final UnexpectedThreadTerminationException ex = new UnexpectedThreadTerminationException(e);
                        logError("unexpected receiver thread termination", ex);
                        throw ex;

                    } finally {
                        onIoError(new IOException("client " + status.name().toLowerCase()));
                    }
                }

                // Returns null when no socket exists yet or the client is closing, when the read
                // times out, on an IOException (after failing all pending calls), on an unknown
                // class, or when the object is null or not an RmcResultTransmitter.
                private RmcResultTransmitter readResult() {
                    final ObjectInputStream in;
                    final Object obj;

                    try {
                        in = getObjectInput();
                        if (in == null) return null;
                        obj = in.readObject();
                        if (obj == null) return null;
                    } catch (SocketTimeoutException e) {
                        return null;
                    } catch (IOException e) {
                        onIoError(e);
                        return null;
                    } catch (ClassNotFoundException e) {
                        logError("receiver, class not found: " + e.getMessage(), e);
                        return null;
                    }

                    if (obj instanceof RmcResultTransmitter) {
                        return (RmcResultTransmitter) obj;
                    } else {
                        log("unexpected response, class:" + obj.getClass().getName() + ", " + obj.toString());
                        return null;
                    }
                }

                private void dispatchResult(RmcResultTransmitter f) {
                    if (f == null) return;

                    log("rcv: " + f.desc());

                    // Probe replies have no pendingCalls entry, so they are checked against the
                    // pending calls instead of being delivered.
                    if (f.returnValue() instanceof GetExecutingMethods.Result) /* special case */ {
                        handleExecutingMethods(f);
                        return;
                    }

                    final LinkedBlockingQueue<Outcome> q;
                    lock.lock(); try {
                        // Removing under the lock means only one of the receiver, invalidateCall
                        // or an interrupted caller ever obtains a given queue.
                        q = pendingCalls.remove(f.desc());
                    } finally {
                        lock.unlock();
                    }

                    // The entry is already gone when the call was invalidated or its caller was
                    // interrupted, so a late reply is only logged.
                    if (q == null) {
                        log("unknown response: " + f.desc() /* f might be unserializable */);
                        return;
                    }

                    try {
                        // The queue is unbounded and has a single producer, so put does not block
                        // waiting for space.
                        q.put(new Outcome(f));
                    } catch(InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                private void handleExecutingMethods(RmcResultTransmitter f) {
                    final GetExecutingMethods.Result executing = (GetExecutingMethods.Result)f.returnValue();
                    lock.lock(); try {
                        for (MethodCall.Desc desc : new HashSet<MethodCall.Desc>(pendingCalls.keySet())) {
                            // Example: if the probe went out with sequence 10, a pending call with
                            // sequence 7 that is missing from the executing list fails with
                            // MissingExecutionException, while calls with sequence 0 or 12 are
                            // left waiting.
                            if (0 < desc.callSequence && desc.callSequence < f.desc().callSequence && !executing.contains(desc)) {
                                log("missing execution: " + desc);
                                invalidateCall(desc, new MissingExecutionException());
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                private ObjectInputStream getObjectInput() throws IOException {
                    ObjectInputStream in;

                    lock.lock(); try {
                        // A cached stream is reused until closeConnection clears it after an error
                        // or a close.
                        if (objectIn != null) {
                            return objectIn;
                        }

                        // Waits on connectedCondition until the sender has created a socket; await
                        // releases the lock so that connect() can proceed meanwhile.
                        for (;;) {
                            if (socket != null) {
                                objectIn = new ObjectInputStream(new BufferedInputStream(inStream(socket.getInputStream()))) {
                                    @Override
                                    protected Class<?> resolveClass(ObjectStreamClass desc)  throws IOException, ClassNotFoundException {
                                        // Reply classes are resolved through the configured loader
                                        // without being initialized.
                                        return Class.forName(desc.getName(), false, classLoader);
                                    }
                                };
                                in = objectIn;
                                break;
                            }

                            long timeout = (socketTimeout == null) ? Long.MAX_VALUE : socketTimeout;

                            try {
                                // Returns null when the client has left RUNNING or the wait times
                                // out; close() signals the condition so that a waiting receiver
                                // wakes.
                                if (status != Status.RUNNING || !connectedCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                                    in = null;
                                    break;
                                }
                            } catch (InterruptedException e) {
                                in = null;
                                break;
                            }
                        }

                    } finally {
                        lock.unlock();
                    }

                    return in;
                }
            }.start();
        }

        /**
         * Used by the sender to decide whether an idle poll should send a probe.
         */
        private boolean hasPendingCalls() {
            lock.lock(); try {
                return 0 < pendingCalls.size();
            } finally {
                lock.unlock();
            }
        }

        /**
         * The key set is copied because invalidateCall removes entries while the loop runs.
         */
        private void onIoError(IOException e) {
            lock.lock(); try {
                closeConnection();
                for (MethodCall.Desc desc : new HashSet<MethodCall.Desc>(pendingCalls.keySet())) {
                    invalidateCall(desc, e);
                }

            } finally {
                lock.unlock();
            }
        }

        /**
         * Callers pass keys taken from pendingCalls while holding the lock, which is reentrant
         * here, so the entry exists when it is removed.
         */
        private void invalidateCall(MethodCall.Desc desc, IOException ex) {
            lock.lock(); try {
                log("invalidating: " + desc);
                final LinkedBlockingQueue<Outcome> q = pendingCalls.remove(desc);
                q.put(new Outcome(ex));

            } catch(InterruptedException e) {
                /* ignored */
            } finally {
                lock.unlock();
            }
        }

        @Override
        public InetSocketAddress getServerAddress() {
            return serverAddress;
        }

        @Override
        public <ResultType> ResultType call(MethodCall<ResultType> method) throws RmcException {
            // Any call after close or after a thread's unexpected termination fails immediately.
            if (status != Status.RUNNING) throw new IllegalStateException("illegal status: " + status.name().toLowerCase());
            if (method == null) throw new IllegalArgumentException("method is null.");

            Outcome outcome;

            final long startTime = System.nanoTime();

            try {
                final LinkedBlockingQueue<Outcome> q = new LinkedBlockingQueue<Outcome>();
                log("call.snd:" + method.desc().toString() + "\t" + method);
                // The queue is registered before the call is enqueued, so the sender cannot send
                // the call before the receiver has a queue to deliver its reply to.
                lock.lock(); try {
                    pendingCalls.put(method.desc(), q);
                    callQueue.put(method);
                } finally {
                    lock.unlock();
                }
                // Blocks until the receiver delivers a reply, an I/O failure or missing execution
                // invalidates the call, or the thread is interrupted.
                outcome = q.take();

            } catch (InterruptedException e) {
                // Dropping the entry makes any later reply count as unknown. The interrupt flag is
                // restored, and the caller gets an RmcIoException wrapping an
                // InterruptedIOException.
                lock.lock(); try {
                    pendingCalls.remove(method.desc());
                } finally {
                    lock.unlock();
                }
                Thread.currentThread().interrupt();
                outcome = new Outcome(new InterruptedIOException("interrupted while waiting for the result"));
            }

            final long endTime = System.nanoTime();
            log("call.rcv:" + method.desc().toString() + "\t" + TimeUnit.NANOSECONDS.toMillis(endTime - startTime) + "\t" + describeOutcome(outcome));
            // Transport failures, including MissingExecutionException and interruption, surface as
            // RmcIoException, while remote execution errors surface as RmcException.
            if (outcome.result == null) {
                throw new RmcIoException(outcome.ioError);
            }
            // Once any reply arrives, this mode closes the whole client, even if the reply carries
            // an error, so later call() invocations throw IllegalStateException.
            if (connectionMode == ConnectionMode.DO_NOT_KEEP_CONNECTION) {
                close();
            }
            if (outcome.result.error() == null) {
                @SuppressWarnings("unchecked")
                final ResultType retval = (ResultType) outcome.result.returnValue();
                return retval;
            } else {
                throw new RmcException(outcome.result.error());
            }
        }

        private String describeOutcome(Outcome outcome) {
            if (outcome.result == null) {
                return "io-error";
            } else if (outcome.result.error() != null) {
                return "exec-error";
            } else {
                return "ok";
            }
        }

        @Override
        public void close() {
            lock.lock(); try {
                // Repeated calls have no effect once status is no longer RUNNING.
                if (status != Status.RUNNING) return;
                try {
                    // EndOfSession gives a sender blocked in poll something to wake on; if the put
                    // is interrupted, add is used instead, since the queue is unbounded.
                    callQueue.put(new EndOfSession());
                } catch (InterruptedException e) {
                    callQueue.add(new EndOfSession());
                    Thread.currentThread().interrupt();
                } finally {
                    status = Status.CLOSED;
                    // Wakes a receiver waiting in getObjectInput so that it notices the new
                    // status.
                    connectedCondition.signalAll();
                }
            } finally {
                lock.unlock();
            }
        }

        @SuppressWarnings("unused")
        protected InputStream inStream(InputStream in) throws IOException {
            return in;
        }

        @SuppressWarnings("unused")
        protected OutputStream outStream(OutputStream out) throws IOException {
            return out;
        }

        /**
         * Listeners are notified on the sender thread at every successful connect, including
         * reconnects.
         */
        public void addConnectionListener(ConnectionListener listener) {
            lock.lock(); try {
                connectionListeners.add(listener);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Values below 100 ms are rejected. The new value applies to the next connect, read wait
         * and sender poll.
         */
        public Remote setSocketTimeout(Integer socketTimeout) {
            if (socketTimeout != null && socketTimeout.intValue() < 100) throw new IllegalArgumentException("too small value.");
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Remote setConnectionMode(ConnectionMode connectionMode) {
            if (connectionMode == null) throw new IllegalArgumentException();
            this.connectionMode = connectionMode;
            return this;
        }

        private void log(String msg) {
            if (logger != null) {
                logger.log(logPrefix() + msg);
            }
        }

        private void logError(String msg, Throwable e) {
            if (logger != null) {
                logger.logError(logPrefix() + msg, e);
            }
        }

        private String logPrefix() {
            return "[rmcc:" + id + "]";
        }

        /**
         * Closes and clears the output stream, input stream and socket in that order, ignoring
         * close failures, so every connection field ends up null.
         */
        private void closeConnection() {
            lock.lock(); try {
                if (objectOut != null) {
                    try { objectOut.close(); } catch (IOException e) {}
                    objectOut = null;
                }
                if (objectIn != null) {
                    try { objectIn.close(); } catch (IOException e) {}
                    objectIn = null;
                }
                if (socket != null) {
                    try { socket.close(); } catch (IOException e) {}
                    log("socket closed:" + socket.getLocalPort());
                    socket = null;
                }
            } finally {
                lock.unlock();
            }
        }

        public enum ConnectionMode {
            /**
             * Use the same connection for all method calls.
             */
            KEEP_CONNECTION,

            /**
             * Close the client after each successfully transmitted method call.
             */
            DO_NOT_KEEP_CONNECTION
        };
    }

    /**
     * Executes calls synchronously on the caller's thread through the given server service, with
     * no threads, sockets or pending-call tracking.
     */
    public static class Inprocess extends RmcClientService {

        private final RmcServerService serverService;

        public Inprocess(RmcServerService methodExecutionService) {
            this.serverService = methodExecutionService;
        }

        @Override
        public InetSocketAddress getServerAddress() {
            return LocalAddressFactory.localAddress();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <ResultType> ResultType call(MethodCall<ResultType> method) throws RmcException {
            // The method's session is cleared before the server service executes it.
            method.setSession(null);
            return (ResultType) serverService.executeMethod(method);
        }

        @Override
        public void close() {
            // NOP
        }

    }
}
