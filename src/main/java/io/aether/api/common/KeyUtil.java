/*
 * Converts between the serializable key wrappers and provider key objects in both directions, and
 * turns suitable keys into crypto engines. Each wrapper class maps to one provider, SODIUM or
 * HYDROGEN, and one KeyType. of(AKey) reads the same table backwards, using the key's provider
 * name and type.
 */
package io.aether.api.common;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.utils.RU;

public interface KeyUtil {
    /**
     * Raw key bytes, handed unchanged to the provider when an AKey is built.
     */
    byte[] getData();

    /**
     * Tests the wrapper's class in turn and asks the matching provider to build a key of the
     * matching type from the raw bytes. A null or unlisted key fails every instanceof test and
     * ends in UnsupportedOperationException.
     */
    static <T extends AKey> T of(Key key){
        if (key instanceof SodiumCurvePrivate){
             return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        }

        if (key instanceof SodiumSignPublic){
             return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PUBLIC,key.getData());
        }

        if (key instanceof SodiumSignPrivate){
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PRIVATE,key.getData());
        }

        if (key instanceof SodiumCurvePublic){
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PUBLIC,key.getData());
        }

        if (key instanceof HydrogenCurvePrivate){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PRIVATE,key.getData());
        }

        if (key instanceof HydrogenCurvePublic){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PUBLIC,key.getData());
        }

        if (key instanceof HydrogenSignPublic){
             return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PUBLIC,key.getData());
        }

        if (key instanceof HydrogenSignPrivate){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PRIVATE,key.getData());
        }

        if (key instanceof SodiumChacha20Poly1305){
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC,key.getData());
        }

        if (key instanceof HydrogenSecretBox){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC,key.getData());
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Only public asymmetric keys and symmetric keys yield an engine. Private and signing keys are
     * converted first and then throw UnsupportedOperationException.
     */
    static CryptoEngine makeProvider(Key key){
        AKey k = of(key);
        switch (k.getKeyType()){
            case ASYMMETRIC_PUBLIC:
                return ((AKey.AsymmetricPublic)k).toCryptoEngine();
            case SYMMETRIC:
                return ((AKey.Symmetric)k).toCryptoEngine();
            default:
                throw new UnsupportedOperationException();

        }
    }

    /**
     * The provider name is lowercased before matching, so SODIUM and Sodium both select the sodium
     * branch; any other provider or key type throws UnsupportedOperationException. RU.cast hands
     * the new wrapper back as the caller's T.
     */
    static <T extends Key> T of(AKey key){
        switch (key.getProviderName().toLowerCase()){
            case "sodium":
                switch (key.getKeyType()){
                    case ASYMMETRIC_PUBLIC:
                        return RU.cast(new SodiumCurvePublic(key.getData()));
                    case SYMMETRIC:
                        return RU.cast(new SodiumChacha20Poly1305(key.getData()));
                    case ASYMMETRIC_PRIVATE:
                        return RU.cast(new SodiumCurvePrivate(key.getData()));
                    case SIGN_PRIVATE:
                        return RU.cast(new SodiumSignPrivate(key.getData()));
                    case SIGN_PUBLIC:
                        return RU.cast(new SodiumSignPublic(key.getData()));
                    default:
                        throw new UnsupportedOperationException();
                }
            case "hydrogen":
                switch (key.getKeyType()){
                    case ASYMMETRIC_PUBLIC:
                        return RU.cast(new HydrogenCurvePublic(key.getData()));
                    case SYMMETRIC:
                        return RU.cast(new HydrogenSecretBox(key.getData()));
                    case ASYMMETRIC_PRIVATE:
                        return RU.cast(new HydrogenCurvePrivate(key.getData()));
                    case SIGN_PRIVATE:
                        return RU.cast(new HydrogenSignPrivate(key.getData()));
                    case SIGN_PUBLIC:
                        return RU.cast(new HydrogenSignPublic(key.getData()));
                    default:
                        throw new UnsupportedOperationException();
                }
            default:
                throw new UnsupportedOperationException();
        }
    }
}
