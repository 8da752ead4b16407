/*
 * Plain holder of an asymmetric public and private key. Provider name and provider are taken from
 * the public key, so a null public key makes those two getters throw NullPointerException.
 */
package io.aether.crypto;

public class PairAsymKeys implements PairKeys {
    public final AKey.AsymmetricPublic publicKey;
    public final AKey.AsymmetricPrivate privateKey;

    public PairAsymKeys(AKey.AsymmetricPublic publicKey, AKey.AsymmetricPrivate privateKey) {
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

    @Override
    public AKey.AsymmetricPublic getPublicKey() {
        return publicKey;
    }
}
