/*
 * Registers an adding and a square-root execution on a server, then calls them through a TCP
 * client and an in-process client and prints each result. The server is built first, because the
 * client needs the port the server got. The negative square root shows how an exception thrown by
 * an execution reaches the caller as the cause of an RmcException. The TCP client is closed before
 * the in-process call, and the server is closed last.
 */
import tornetix.logger.Logger;
import tornetix.rmc.MethodCall1;
import tornetix.rmc.MethodCall2;
import tornetix.rmc.MethodExec1;
import tornetix.rmc.MethodExec2;
import tornetix.rmc.RmcClientService;
import tornetix.rmc.RmcException;
import tornetix.rmc.RmcServerService;

/**
 * Defines two remote methods, serves them on a port the OS picks and calls them over TCP and in-process.
 */
public class RmcExample {

    /**
     * The result type comes first and the two argument types follow, the same order Pair uses in
     * the tests.
     */
    public static class Add extends MethodCall2<Integer, Integer, Integer> {
        public Add(Integer a, Integer b) { super(a, b); }
    }

    public static class AddExec extends MethodExec2<Add, Integer, Integer, Integer> {
        @Override
        public Integer execute(Integer a, Integer b) {
            return a + b;
        }
    }

    public static class Sqrt extends MethodCall1<Double, Double> {
        public Sqrt(Double x) { super(x); }
    }

    public static class SqrtExec extends MethodExec1<Sqrt, Double, Double> {
        @Override
        public Double execute(Double x) {
            // Throwing here is what makes the call of Sqrt(-1.0) in main fail; this message is
            // what main prints from the RmcException's cause.
            if(x < 0) throw new IllegalArgumentException("negative: " + x);
            return Math.sqrt(x);
        }
    }

    public static void main(String[] args) throws Exception {
        Logger console = new Logger() {
            public void log(String message) { System.out.println(message); }
            public void logError(String message, Throwable t) { System.out.println(message + " " + t); }
        };
        // Port 0 binds a port the OS picks, so the client has to read the real port from
        // getServerSocket.
        RmcServerService server = new RmcServerService(0, console);
        server.setHeartbeatInterval(1000);
        server.registerMethod(Add.class, new AddExec());
        server.registerMethod(Sqrt.class, new SqrtExec());

        // Connects over loopback TCP to the port the server actually got.
        RmcClientService client = new RmcClientService.Remote(null, "localhost", server.getServerSocket().getLocalPort());
        System.out.println("2 + 3 = " + client.call(new Add(2, 3)));
        System.out.println("40 + 2 = " + client.call(new Add(40, 2)));
        try {
            client.call(new Sqrt(-1.0));
        } catch(RmcException e) {
            System.out.println("sqrt(-1) failed: " + e.getCause().getMessage());
        }
        client.close();

        // Inprocess takes the server object itself rather than a host and port, so the server must
        // still be open here, which is why close comes after.
        System.out.println("in-process 7 + 8 = " + new RmcClientService.Inprocess(server).call(new Add(7, 8)));
        server.close();
    }

}
