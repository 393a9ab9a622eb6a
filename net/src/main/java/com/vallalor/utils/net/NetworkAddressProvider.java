/*
 * Reports the local machine's identities: the OS hostname, canonical names from reverse lookups,
 * and IPv4 addresses of its network interfaces. The hostname is read once at construction through
 * native gethostname, using Winsock on Windows and libc elsewhere, and falls back to "localhost"
 * on error. getMachineAddresses walks every non-loopback, non-link-local interface address, then
 * builds an immutable set from the requested categories. Canonical names that are only IP
 * literals, with or without a zone suffix, are dropped, since getCanonicalHostName returns the
 * address text when no name is found.
 */
package com.vallalor.utils.net;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.InetAddresses;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAddressProvider implements INetworkAddressProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAddressProvider.class);
    public static final String LOCALHOST = "localhost";
    private static final String LOOPBACK_ADDRESS_IPV4 = "127.0.0.1";
    private static final String LOOPBACK_ADDRESS_IPV6 = "::1";
    private String localHostname;

    protected static String getLocalHostname() {
        // Native.toString reads up to the first NUL byte, so the unused tail of this buffer is not
        // returned.
        byte[] hostname = new byte[256];
        int result;
        if (Platform.isWindows()) {
            result = Winsock2.INSTANCE.gethostname(hostname, hostname.length);
        } else {
            result = LibC.INSTANCE.gethostname(hostname, hostname.length);
        }
        // Both gethostname variants return -1 on failure. Winsock reports its error through
        // WSAGetLastError rather than errno, hence the platform split.
        if (result == -1) {
            int lastError =
                    Platform.isWindows() ? Winsock2.INSTANCE.WSAGetLastError() : Native.getLastError();
            LOGGER.error("Unable to get hostname of local machine. Error code {}. Defaulting to {}", lastError,
                    LOCALHOST);
            return LOCALHOST;
        }
        return Native.toString(hostname);
    }

    public NetworkAddressProvider() {
        // Resolved once, so a later hostname change is not seen by this instance.
        localHostname = getLocalHostname();
    }

    @Override
    public String getLocalMachineAddress() {
        return localHostname;
    }

    @Override
    public Optional<String> getLocalHostFQDN() {
        try {
            // UnknownHostException is rethrown unchecked. The Optional is empty when the local
            // address has no real name, only its IP text.
            String fqdn = getCanonicalHostNameOrNull(InetAddress.getLocalHost());
            return Optional.ofNullable(fqdn);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isLocalHost(String value) {
        return LOCALHOST.equals(value) || LOOPBACK_ADDRESS_IPV4.equals(value) || LOOPBACK_ADDRESS_IPV6.equals(value);
    }

    @VisibleForTesting
    interface Winsock2 extends Library {
        /**
         * JNA loads the library when this interface is first initialized, which only the Windows
         * branches trigger.
         */
        Winsock2 INSTANCE = Native.loadLibrary("ws2_32", Winsock2.class);

        int gethostname(byte[] buffer, int size);

        int WSAGetLastError();
    }

    @VisibleForTesting
    interface LibC extends Library {
        LibC INSTANCE = Native.loadLibrary("c", LibC.class);

        int gethostname(byte[] buffer, int size);
    }

    @Override
    public Set<String> getMachineAddresses(NetworkAddressType... typesToInclude) {
        // With no types given, interfaces are still scanned but an empty set is returned.
        List<NetworkAddressType> typesToIncludeList = Arrays.asList(typesToInclude);
        Set<String> ipv4Addresses = new HashSet<>();
        Set<String> fqdns = new HashSet<>();
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception ex) {
            // Unchecked exceptions propagate unchanged; checked ones such as SocketException are
            // wrapped.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
        while (interfaces.hasMoreElements()) {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // A reverse lookup runs for each kept address even when FQDN was not requested, so
                // this loop can be slow.
                if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                    // IPv6 addresses never enter the IP set but can still contribute canonical
                    // names.
                    if (address instanceof Inet4Address) {
                        ipv4Addresses.add(address.getHostAddress());
                    }
                    String fqdn = getCanonicalHostNameOrNull(address);
                    if (fqdn != null) {
                        fqdns.add(fqdn);
                    }
                }
            }
        }
        // The set removes duplicates across categories, e.g. a hostname equal to an FQDN appears
        // once; iteration order is hostname, then FQDNs, then IPv4s.
        ImmutableSet.Builder<String> setBuilder = new ImmutableSet.Builder<>();
        boolean includeHostname = typesToIncludeList.contains(NetworkAddressType.HOSTNAME);
        boolean includeFQDNs = typesToIncludeList.contains(NetworkAddressType.FQDN);
        boolean includeIPV4s = typesToIncludeList.contains(NetworkAddressType.IPV4);
        if (includeHostname) {
            setBuilder.add(localHostname);
        }
        if (includeFQDNs) {
            setBuilder.addAll(fqdns);
        }
        if (includeIPV4s) {
            setBuilder.addAll(ipv4Addresses);
        }
        Set<String> rval = setBuilder.build();
        LOGGER.debug("getMachineAddresses: hostname {}, fqdns {}, "
                + "ipv4Addresses {}, returning {}", localHostname, fqdns, ipv4Addresses, rval);
        return rval;
    }

    @Override
    public Set<String> getMachineAddresses() {
        return getMachineAddresses(NetworkAddressType.HOSTNAME, NetworkAddressType.FQDN, NetworkAddressType.IPV4);
    }

    private String getCanonicalHostNameOrNull(InetAddress address) {
        String hostname = address.getCanonicalHostName();
        // Example: "fe80:0:0:0:1%eth0" strips to a valid IP, so null is returned;
        // "host.example.com" is not an IP and is kept.
        if (isInetAddressPotentiallyWithZoneIndex(hostname)) {
            return null;
        }
        return hostname;
    }

    /**
     * Checks whether the given address, after stripping any zone index, is a valid IP address.
     * @param address
     * @return true if the address without its zone index is a valid IP address.
     */
    public static boolean isInetAddressPotentiallyWithZoneIndex(String address) {
        return InetAddresses.isInetAddress(stripZoneIndex(address));
    }

    public static String stripZoneIndex(String address) {
        String strippedOfZoneIndex = address;
        // Only the text after the last '%' is removed: "a%b%c" becomes "a%b". A string without '%'
        // is returned as is, and a null argument throws NullPointerException here.
        if (address.contains("%")) {
            strippedOfZoneIndex = address.substring(0, address.lastIndexOf('%'));
        }
        return strippedOfZoneIndex;
    }
}
