package com.tallato.ipv6lib;

import java.io.IOException;
import java.net.InetAddress;

public class reachabilityProbe {

    private int timeout;

    /**
     * @param timeout milliseconds to wait for an answer
     */
    public reachabilityProbe(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Whether the host answers an echo (ICMP, or TCP port 7 without the privilege for ICMP)
     * within the timeout.
     */
    public boolean testIt(String host) throws IOException {
        return InetAddress.getByName(host).isReachable(timeout);
    }
}
