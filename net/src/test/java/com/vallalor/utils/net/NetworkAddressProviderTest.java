/*
 * Checks the address provider against the JDK's view of the local host and against fixed literals.
 * The first two tests depend on the machine's names and interfaces, and the last two do not.
 */
package com.vallalor.utils.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NetworkAddressProviderTest {
    private final NetworkAddressProvider provider = new NetworkAddressProvider();

    @Test
    void givesThisMachinesNameAndAddresses() throws Exception {
        String hostname = provider.getLocalMachineAddress();
        assertEquals(InetAddress.getLocalHost().getHostName(), hostname);
        Set<String> all = provider.getMachineAddresses();
        // The filtered IPV4 and FQDN sets must each fall within the unfiltered set, which must
        // also hold the host name.
        assertTrue(all.contains(hostname));
        assertTrue(all.containsAll(provider.getMachineAddresses(NetworkAddressType.IPV4)));
        assertTrue(all.containsAll(provider.getMachineAddresses(NetworkAddressType.FQDN)));
    }

    @Test
    void machineAddressesHoldOnlyTheTypesAskedFor() {
        assertEquals(Set.of(provider.getLocalMachineAddress()),
                provider.getMachineAddresses(NetworkAddressType.HOSTNAME));
        // An empty array reaches the varargs overload and must give an empty set. A call with no
        // arguments would instead pick the no-argument overload.
        assertEquals(Set.of(), provider.getMachineAddresses(new NetworkAddressType[0]));
        for (String address : provider.getMachineAddresses(NetworkAddressType.IPV4)) {
            // Guava's forString parses literals only, without DNS, and throws on anything else, so
            // a name in the IPV4 set fails the test.
            InetAddress inet = InetAddresses.forString(address);
            assertTrue(inet instanceof Inet4Address && !inet.isLoopbackAddress(), address);
        }
        for (String fqdn : provider.getMachineAddresses(NetworkAddressType.FQDN)) {
            // No fully qualified name may parse as an IP literal, with or without a zone index.
            assertFalse(NetworkAddressProvider.isInetAddressPotentiallyWithZoneIndex(fqdn), fqdn);
        }
    }

    @Test
    void isLocalHostKnowsTheLoopbackNames() {
        assertTrue(NetworkAddressProvider.isLocalHost("localhost"));
        assertTrue(NetworkAddressProvider.isLocalHost("127.0.0.1"));
        assertTrue(NetworkAddressProvider.isLocalHost("::1"));
        assertFalse(NetworkAddressProvider.isLocalHost("127.0.0.2"));
        assertFalse(NetworkAddressProvider.isLocalHost(null));
    }

    @Test
    void zoneIndexIsStrippedBeforeTheAddressIsRecognised() {
        assertEquals("fe80::1", NetworkAddressProvider.stripZoneIndex("fe80::1%eth0"));
        // Only the last percent sign starts the zone index, so fe80::1%a%b keeps fe80::1%a.
        assertEquals("fe80::1%a", NetworkAddressProvider.stripZoneIndex("fe80::1%a%b"));
        assertEquals("example.com", NetworkAddressProvider.stripZoneIndex("example.com"));
        assertTrue(NetworkAddressProvider.isInetAddressPotentiallyWithZoneIndex("fe80::1%eth0"));
        // A plain IPv4 literal also counts, so the zone index is optional.
        assertTrue(NetworkAddressProvider.isInetAddressPotentiallyWithZoneIndex("10.1.2.3"));
        assertFalse(NetworkAddressProvider.isInetAddressPotentiallyWithZoneIndex("example.com"));
    }
}
