/*
 * Walks the device's network interfaces and answers true at the first one that is up; any failure
 * to list them counts as not connected.
 */
package com.cyrevik.abuali_anasheeds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network interface that is up. The loopback interface counts,
 * so a server on the device itself is reachable with no other network.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, hence the
            // null check before iterating.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp())
                    return true;
            }
        }
        catch (SocketException ignore) {}
        // Reached when no interface is up, the list is null, or listing threw SocketException.
        return false;
    }
}
