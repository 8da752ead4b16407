/*
 * Contract for encrypting and decrypting byte arrays, with a default associated-data mode built on
 * the plain methods. When the associated data is non-empty, encrypt first builds a frame and then
 * encrypts it. The frame is an 8-byte header holding a fixed marker int and the associated-data
 * length, followed by the associated data and then the payload. decrypt decrypts first, then
 * checks the marker and length and rejects frames whose stored associated data differs from the
 * expected bytes. The of factory joins two engines, sending encryption to one and decryption to
 * the other, and reports provider details from the encrypting side.
 */
package io.aether.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Objects;

public interface CryptoEngine extends CryptoProviderUnit {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);

    /**
     * Associated-data overload. The fallback frames the associated data together with
     * the payload before encryption and checks it again on decryption.
     */
    default byte[] encrypt(byte[] data, byte[] associatedData) {
        // Null or empty associated data gives exactly the single-argument output, so the matching
        // decrypt must also be given null or empty associated data.
        if (associatedData == null || associatedData.length == 0) return encrypt(data);
        byte[] payload = data == null ? new byte[0] : data;
        return encrypt(frameAssociatedData(payload, associatedData));
    }

    default byte[] decrypt(byte[] data, byte[] associatedData) {
        if (associatedData == null || associatedData.length == 0) return decrypt(data);
        return unframeAssociatedData(decrypt(data), associatedData);
    }

    private static byte[] frameAssociatedData(byte[] payload, byte[] associatedData) {
        int magic = 0x41414431; // "AAD1"
        int maximumAssociatedDataSize = 64 * 1024;
        int headerSize = 8;

        if (associatedData.length > maximumAssociatedDataSize) {
            throw new IllegalArgumentException("Associated data exceeds maximum size");
        }

        int frameSize;
        try {
            // Example: 10 bytes of associated data and a 100-byte payload give an 8 + 10 + 100 =
            // 118-byte frame. addExact turns int overflow into an IllegalArgumentException instead
            // of a negative allocation size.
            frameSize = Math.addExact(headerSize, Math.addExact(associatedData.length, payload.length));
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Associated data frame size overflow", e);
        }

        return ByteBuffer.allocate(frameSize)
                .putInt(magic)
                .putInt(associatedData.length)
                .put(associatedData)
                .put(payload)
                .array();
    }

    private static byte[] unframeAssociatedData(byte[] framedData, byte[] expectedAssociatedData) {
        int magic = 0x41414431; // "AAD1"
        int maximumAssociatedDataSize = 64 * 1024;
        int headerSize = 8;

        if (expectedAssociatedData.length > maximumAssociatedDataSize) {
            throw new DecryptException("Associated data exceeds maximum size");
        }
        if (framedData == null || framedData.length < headerSize) {
            throw new DecryptException("Encrypted packet does not contain associated data");
        }

        ByteBuffer input = ByteBuffer.wrap(framedData);
        if (input.getInt() != magic) {
            throw new DecryptException("Encrypted packet associated-data frame is invalid");
        }

        int associatedDataLength = input.getInt();
        // The length is read from decrypted input, so it is checked against the 64 KiB limit and
        // against the bytes actually left before any array is allocated from it.
        if (associatedDataLength < 0 || associatedDataLength > maximumAssociatedDataSize || associatedDataLength > input.remaining()) {
            throw new DecryptException("Encrypted packet associated-data length is invalid");
        }

        byte[] actualAssociatedData = new byte[associatedDataLength];
        input.get(actualAssociatedData);
        // MessageDigest.isEqual compares without stopping at the first differing byte, and any
        // mismatch rejects the whole packet.
        if (!MessageDigest.isEqual(actualAssociatedData, expectedAssociatedData)) {
            throw new DecryptException("Associated data authentication failed");
        }

        byte[] payload = new byte[input.remaining()];
        input.get(payload);
        return payload;
    }

    static CryptoEngine of(CryptoEngine encoder, CryptoEngine decoder) {
        Objects.requireNonNull(encoder);
        Objects.requireNonNull(decoder);
        return new CryptoEngine() {
            @Override
            public byte[] encrypt(byte[] data) {
                return encoder.encrypt(data);
            }

            @Override
            public byte[] decrypt(byte[] data) {
                return decoder.decrypt(data);
            }

            @Override
            public String getProviderName() {
                return encoder.getProviderName();
            }

            @Override
            public CryptoProvider getCryptoProvider() {
                return encoder.getCryptoProvider();
            }
        };
    }
}
