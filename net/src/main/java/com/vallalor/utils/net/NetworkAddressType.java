/*
 * The kinds of machine address a caller can ask the provider for.
 */
package com.vallalor.utils.net;

public enum NetworkAddressType {
    HOSTNAME,
    FQDN,
    IPV4
}
