/*
 * Resolves a host name and throws unless every address it resolves to is public, with isPublic
 * deciding each address. Resolution happens before the allowPrivate check, so an unknown host is
 * rejected even when private targets are allowed.
 */
package com.cylalix.client.external;

import com.cylalix.util.ErrorText;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Bloquea objetivos remotos que normalmente apuntan a la máquina local o una red privada. */
public final class NetworkGuard {
    private NetworkGuard() {}

    public static void checkHost(String host, boolean allowPrivate) throws IOException {
        final InetAddress[] addresses;
        try {
            // All resolved addresses are kept, so a single private entry among public ones still
            // blocks the host.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException error) {
            throw ErrorText.io("dj_nightclub.err.unknown_host", host);
        }
        if (allowPrivate) return;
        for (InetAddress address : addresses) {
            if (!isPublic(address)) {
                throw ErrorText.io("dj_nightclub.err.local_address", host);
            }
        }
    }

    public static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] raw = address.getAddress();
        if (address instanceof Inet4Address) {
            int first = raw[0] & 0xFF;
            int second = raw[1] & 0xFF;
            if (first == 0 || (first == 100 && second >= 64 && second <= 127)) return false;
            if (first == 192 && second == 0 && (raw[2] & 0xFF) == 0) return false;
            if (first == 198 && (second == 18 || second == 19)) return false;
            if (first >= 240) return false;
        } else if (address instanceof Inet6Address) {
            // Masking with 0xFE matches both the fc and fd first bytes.
            if ((raw[0] & 0xFE) == 0xFC) return false; // ULA fc00::/7
            if ((raw[0] & 0xFF) == 0xFE && (raw[1] & 0xC0) == 0xC0) return false; // fec0::/10
        }
        // Any address not excluded above counts as public.
        return true;
    }
}
