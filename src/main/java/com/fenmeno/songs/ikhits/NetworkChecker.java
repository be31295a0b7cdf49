/*
 * Checks connectivity through java.net alone. It walks the device's network interfaces and answers
 * true at the first one that is up and not loopback, so an interface that is up but has no route
 * still counts.
 */
package com.fenmeno.songs.ikhits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network up, without a Context.
 */
public class NetworkChecker {

    /** True when a network interface other than the loopback one is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, hence the null
            // check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // Reached when no interface qualifies, or when a SocketException stopped the scan; both
        // count as no network.
        return false;
    }
}
