/*
 * Walks the device's network interfaces and returns true at the first one that counts. It returns
 * false when none counts or when the interface list can't be read.
 */
package com.tormeren.ozuna_piano_music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network up: any network interface that is up and is not the
 * loopback one.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, and that counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                // isUp can itself throw SocketException, and that ends the whole walk with false.
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        return false;
    }
}
