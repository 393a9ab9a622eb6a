/*
 * Contract for reading this machine's host name, its optional fully qualified name, and sets of
 * address strings filtered by type.
 */
package com.vallalor.utils.net;

import java.util.Optional;
import java.util.Set;

public interface INetworkAddressProvider {
    String getLocalMachineAddress();

    Optional<String> getLocalHostFQDN();

    Set<String> getMachineAddresses(NetworkAddressType... typesToInclude);

    Set<String> getMachineAddresses();
}
