/*
 * Callable that returns 1 when InetAddress can resolve the host and -1 on any exception; a literal
 * IP address is accepted without a DNS query.
 */
package app.ui;

import java.net.InetAddress;
import java.util.concurrent.Callable;

public class HostResolveTask implements Callable {

    public final String host;

    public HostResolveTask(String host) {
        this.host = host;
    }

    @Override
    public Object call() {
        int resolved;
        try {
            InetAddress.getByName(host);
            resolved = 1;
        } catch (Exception e) {
            resolved = -1;
        }

        return resolved;
    }
}
