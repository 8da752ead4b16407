/*
 * Asymmetric key pair whose public half is a signed key, while the private half may be null.
 * toString writes PROVIDER:PUBLIC_HEX:SIGN_HEX, adding :PRIVATE_HEX only when a private key is
 * present, and of reads that same colon layout. Provider details come from the signed public key.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

public class PairAsymKeysSigned implements PairKeys {
    public final SignedKey publicKey;
    public final AKey.AsymmetricPrivate privateKey;

    public PairAsymKeysSigned(SignedKey publicKey, AKey.AsymmetricPrivate privateKey) {
        // Rejects signed keys whose key is not an asymmetric public key, which lets getPublicKey
        // cast without checking again.
        if (!(publicKey.key instanceof AKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Public key is bad: " + publicKey);
        }

        this.publicKey = publicKey;
        this.privateKey = privateKey;

    }

    @Override
    public String getProviderName() {
        return publicKey.getProviderName();
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return publicKey.getCryptoProvider();
    }

    @Override
    public AKey.AsymmetricPrivate getPrivateKey() {
        return privateKey;
    }

    public SignedKey getPublicKeySigned() {
        return publicKey;
    }

    @Override
    public AKey.AsymmetricPublic getPublicKey() {
        return (AKey.AsymmetricPublic) publicKey.key;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getProviderName()).append(":");
        sb.append(HexUtils.toHexString(getPublicKey().getData())).append(":");
        sb.append(HexUtils.toHexString(publicKey.sign.getSignData()));
        if (privateKey != null) {
            sb.append(":").append(HexUtils.toHexString(privateKey.getData()));
        }
        return sb.toString();
    }


    public static PairAsymKeysSigned of(String k) {
        try {
            String[] parts = k.split(":");

            // Parts beyond the fourth are ignored. For example, 'P:aa:bb' yields a public-only
            // pair and 'P:aa:bb:cc' adds a private key.
            if (parts.length < 3) {
                throw new IllegalArgumentException("Invalid key string format. Expected at least 3 parts (Provider:PublicKey:Signature) but got " + parts.length);
            }

            String cpName = parts[0];
            CryptoProvider cp = CryptoProviderFactory.getProvider(cpName);

            // Process Public Key and Signature
            byte[] publicKeyData = HexUtils.hexToBytes(parts[1]);
            byte[] signatureData = HexUtils.hexToBytes(parts[2]);

            SignedKey signedKey = cp.createSignedKey(KeyType.ASYMMETRIC_PUBLIC, publicKeyData, signatureData);

            AKey.AsymmetricPrivate privateKey = null;

            // Process Private Key (if present in the string)
            if (parts.length > 3) {
                byte[] privateKeyData = HexUtils.hexToBytes(parts[3]);
                privateKey = cp.createKey(KeyType.ASYMMETRIC_PRIVATE, privateKeyData);
            }

            // A signed key of the wrong kind throws IllegalArgumentException from the constructor,
            // and the first catch below wraps it.
            return new PairAsymKeysSigned(
                    signedKey,
                    privateKey);

        } catch (IllegalArgumentException e) {
            // Wrap format and data validation failures; the key string may hold a private key, so it stays out of the message
            throw new IllegalStateException("Parse exception for key string (Invalid data length or format)", e);

        } catch (Exception e) {
            // Every other exception is also wrapped as IllegalStateException with its cause, so
            // callers see one exception type for any parse failure.
            throw new IllegalStateException("Parse exception for key string", e);
        }
    }
}
