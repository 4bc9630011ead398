/*
 * Builds a socket address for the local host with port 0, turning a failed host lookup into an
 * unchecked exception.
 */
package tornetix.rmc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

class LocalAddressFactory {
    static InetSocketAddress localAddress() {
        try {
            return new InetSocketAddress(InetAddress.getLocalHost(), 0);
        } catch(UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
