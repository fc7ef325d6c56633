/*
 * Checks only the local interface list and contacts no host, so an up interface does not show that
 * any server can be reached.
 */
package com.renrofen.sholawatnabilengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network interface other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
