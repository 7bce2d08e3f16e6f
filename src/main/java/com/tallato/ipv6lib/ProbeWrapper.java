package com.tallato.ipv6lib;

import java.net.URL;

/**
 * Probes one target by the scheme of its URI, as R.array.probe_methods lists them: TCP, HTTP,
 * HTTPS and ping.
 */
public class ProbeWrapper {

    private Target target;
    /**
     * Milliseconds that a ping probe waits for an answer.
     */
    public int reachtimeout = storageUtils.retrieveInt("httpprobeconntmout");

    public ProbeWrapper(Target target) {
        this.target = target;
    }

    /**
     * True when the target answers: a TCP connect, an HTTP or HTTPS 200, or an echo reply. Any
     * failure is false.
     */
    public boolean testIt() {
        String[] methods = ipv6App.getContext().getResources().getStringArray(R.array.probe_methods);
        String method = target.getProbeMethod();
        String host = target.getHost();
        int conntimeout = storageUtils.retrieveInt("httpprobeconntmout");
        int readtimeout = storageUtils.retrieveInt("httpprobereadtmout");
        try {
            if (method.equals(methods[0])) {
                return new tcpProbe(conntimeout).testIt(host, target.getPort());
            }
            if (method.equals(methods[3])) {
                return new reachabilityProbe(reachtimeout).testIt(host);
            }
            String urlHost = IPAddressUtil.isIPv6LiteralAddress(host) ? storageUtils.addSqBrackets(host) : host;
            URL url = new URL(method + "://" + urlHost + ":" + target.getPort() + target.getUrlTrail());
            if (method.equals(methods[1])) {
                httpconnect.url = url;
                return httpconnect.connect(conntimeout, readtimeout);
            }
            if (method.equals(methods[2])) {
                httpsconnect.url = url;
                return httpsconnect.connect(conntimeout, readtimeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
