/*
 * Factory contract for one cryptographic library: it creates key pairs, symmetric keys, signers,
 * engines and signs, and parses keys from bytes, hex or text. The default methods turn strings
 * into keys by splitting on separators and checking the provider-name prefix. They then delegate
 * to the abstract createKey, createSign and createSign*Key methods, so an implementation only has
 * to supply those primitives. createKeyForServer derives server keys from a master key through
 * deriveSymmetricKeys with index 0.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

public interface CryptoProvider {

    String getCryptoLibName();

    /**
     * Returns a cryptographic hash using a provider-specific algorithm.
     */
    default byte[] hash(byte[] data, int outLen) {
        throw new UnsupportedOperationException("CryptoProvider " + getCryptoLibName() + " does not implement hash()");
    }

    PairAsymKeys createAsymmetricKeys();

    AKey.Symmetric createSymmetricKey();

    PairSignKeys createSignKeys();

    default SignedKey createSignedKey(String data) {
        // 1. Unified all recognized delimiters ('|' or ':') to a single ':' for splitting
        String unifiedData = data.replace('|', ':');
        // Example: 'P|TYPE|ab12|cd34' becomes the parts P, TYPE, ab12 and cd34 once '|' is turned
        // into ':'. Any extra ':' or '|' inside a field yields more than four parts and is
        // rejected.
        String[] parts = unifiedData.split(":");
        String currentProviderName = getCryptoLibName(); // For validation

        // Expected format: [ProviderName, KeyType, KeyData, SignData] (Length 4)
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid signed key string format. Expected 4 parts: PROVIDER:TYPE:KEY_DATA:SIGN_DATA.");
        }

        // Validate the provider name in the first part
        if (!parts[0].equals(currentProviderName)) {
            throw new IllegalArgumentException("Key provider '" + parts[0] + "' must match the current provider: " + currentProviderName);
        }

        // 2. Separate and create AKey:
        String keyString = parts[0] + ":" + parts[1] + ":" + parts[2];
        // Rebuilds PROVIDER:TYPE:KEY_DATA for createKey(String) and PROVIDER:SIGN_DATA for
        // createSign(String), always joined with ':' even when the input used '|'.
        AKey key = createKey(keyString);

        // 3. Separate and create Sign:
        String signString = parts[0] + ":" + parts[3];
        Sign sign = createSign(signString);

        // 4. Combine AKey and Sign using DTO
        return new SignedKey(key, sign);
    }

    default PairSignKeys createSignKeys(byte[] publicKey, byte[] privateKey) {
        return new PairSignKeys(
                (AKey.SignPublic) createKey(KeyType.SIGN_PUBLIC, publicKey),
                (AKey.SignPrivate) createKey(KeyType.SIGN_PRIVATE, privateKey));
    }

    default PairSignKeys createSignKeys(String publicKey, String privateKey) {
        return createSignKeys(HexUtils.hexToBytes(publicKey), HexUtils.hexToBytes(privateKey));
    }

    Signer createSigner(PairSignKeys keys);

    Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey);

    Signer createSigner(AKey.SignPublic publicKey);

    CryptoEngine createSymmetricEngine(AKey.Symmetric key);

    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic publicKey);

    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey);

    CryptoEngine createAsymmetricEngine(PairAsymKeys keys);

    <T extends AKey> T createKey(KeyType keyType, byte[] data);

    <T extends AKey> T createKey(String keyString);

    default SignedKey createSignedKey(KeyType keyType, byte[] key, byte[] sign) {
        AKey k = createKey(keyType, key);
        return k.toSignedKey(createSign(sign));
    }

    Sign createSign(String data);

    Sign createSign(byte[] data);

    PairSymKeys deriveSymmetricKeys(io.aether.crypto.AKey.Symmetric masterKey, int sid, int index);

    default PairSymKeys createKeyForServer(AKey.Symmetric masterKey, int sid) {
        return deriveSymmetricKeys(masterKey, sid, 0);
    }

    AKey.SignPublic createSignPublicKey(byte[] data);

    AKey.SignPrivate createSignPrivateKey(byte[] data);

    /**
     * Three formats are tried in order. First, two full key strings joined by '|'. Second,
     * PROVIDER:PUB_HEX[:PRIV_HEX] when the first part equals this provider's name. Third, raw
     * PUB_HEX[:PRIV_HEX]. A missing private part yields a pair whose private key is null.
     */
    default PairSignKeys createSignKeys(String text) {
        // 1. Pipe-Синтаксис: Если строка содержит '|', обрабатываем как PROVIDER:PUB|PRIV
        if (text.contains("|")) {
            // The '|' is escaped because split takes a regular expression, where a bare '|' means
            // alternation.
            String[] parts = text.split("\\|");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid PairSignKeys format with '|' separator. Expected: PUBLIC_KEY_STRING|PRIVATE_KEY_STRING.");
            }

            // Используем универсальный createKey для парсинга ключей
            // Он парсит "PROVIDER:TYPE:DATA"
            AKey.SignPublic publicKey = createKey(parts[0]);
            AKey.SignPrivate privateKey = createKey(parts[1]);

            return new PairSignKeys(publicKey, privateKey);
        }

        String[] parts = text.split(":");
        String currentProviderName = this.getCryptoLibName();

        // 2. Старый Синтаксис: PROVIDER:PUB_DATA:PRIV_DATA (3 части)
        if (parts.length >= 2 && parts.length <= 3 && parts[0].equals(currentProviderName)) {
            AKey.SignPublic keyPublic = createSignPublicKey(HexUtils.hexToBytes(parts[1]));

            if (parts.length == 3) {
                AKey.SignPrivate keyPrivate = createSignPrivateKey(HexUtils.hexToBytes(parts[2]));
                return new PairSignKeys(keyPublic, keyPrivate);
            } else {
                return new PairSignKeys(keyPublic, null);
            }
        }

        // 3. Raw Hex Синтаксис: PUB_DATA или PUB_DATA:PRIV_DATA (1 или 2 части)
        if (parts.length >= 1 && parts.length <= 2) {
            AKey.SignPublic keyPublic = createSignPublicKey(HexUtils.hexToBytes(parts[0]));

            if (parts.length > 1) {
                AKey.SignPrivate keyPrivate = createSignPrivateKey(HexUtils.hexToBytes(parts[1]));
                return new PairSignKeys(keyPublic, keyPrivate);
            } else {
                return new PairSignKeys(keyPublic, null);
            }
        }
        throw new IllegalArgumentException("Invalid raw hex key pair format. Expected 1 or 2 parts, found " + parts.length);
    }

    AKey.Symmetric createSymmetricKey(byte[] data);

    default Signer createSigner() {
        return createSigner(createSignKeys());
    }

    default <T extends AKey> T createKey(KeyType keyType, String key) {
        return createKey(keyType, HexUtils.hexToBytes(key));
    }

}
