/*
 * Runs the provider from the command line. Each address type is printed on its own line before the
 * unfiltered set, so the two can be compared.
 */
package com.vallalor.utils.net;

// Example: prints this machine's names and addresses, and whether each argument is the local host.
public class NetworkAddressExample {
    public static void main(String[] args) {
        INetworkAddressProvider provider = new NetworkAddressProvider();
        System.out.println("hostname: " + provider.getLocalMachineAddress());
        // orElse keeps the line printed when no fully qualified name is found.
        System.out.println("fqdn: " + provider.getLocalHostFQDN().orElse("(none)"));
        for (NetworkAddressType type : NetworkAddressType.values()) {
            System.out.println(type + ": " + provider.getMachineAddresses(type));
        }
        System.out.println("all: " + provider.getMachineAddresses());
        for (String arg : args) {
            // isLocalHost is static, so it is called on the class rather than through the
            // interface.
            System.out.println("isLocalHost(" + arg + "): " + NetworkAddressProvider.isLocalHost(arg));
        }
    }
}
