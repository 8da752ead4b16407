/*
 * Resolves a URI's host to all of its IP addresses with InetAddress.getAllByName and turns each
 * one into IPAddressV4 when it has 4 bytes or IPAddressV6 when it has 16 bytes. Any other length
 * throws UnknownHostException. A failed lookup is rethrown wrapped in RuntimeException.
 */
package io.aether.api.common;

import io.aether.utils.flow.Flow;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public interface IPAddressUtil {
    static IPAddress[] of(URI uri) {
        try {
            return Flow.flow(InetAddress.getAllByName(uri.getHost()))
                    .map(inetAddress -> {
                        byte[] bytes = inetAddress.getAddress();
                        if (bytes.length == 4) {
                            return new IPAddressV4(bytes);
                        }
                        if (bytes.length == 16) {
                            return new IPAddressV6(bytes);
                        }
                        throw new UnknownHostException();
                    })
                    .toArray(IPAddress.class);
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
    }
}
