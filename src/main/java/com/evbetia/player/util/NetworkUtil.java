package com.evbetia.player.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

    private static final NetworkUtil INSTANCE = new NetworkUtil();

    public static NetworkUtil instance() {
        return INSTANCE;
    }

    /**
     * The first IPv4 address of an active non-loopback interface, with the interface name; the
     * address is "" when there is none.
     */
    public Pair<String, String> getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return new Pair<>(address.getHostAddress(), networkInterface.getName());
                    }
                }
            }
        } catch (Exception ignore) {
            // no interface list: no address
        }
        return new Pair<>("", null);
    }

    /**
     * The host name of the address, or the address itself when it can't be resolved (also on the
     * UI thread, where lookups are refused).
     */
    public String getHostName(String ip) {
        try {
            return InetAddress.getByName(ip).getHostName();
        } catch (Exception e) {
            return ip;
        }
    }
}
