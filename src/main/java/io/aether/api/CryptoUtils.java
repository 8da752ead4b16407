/*
 * Converts cryptographic values in both directions between the wire types of io.aether.api.common
 * and the provider-backed types of io.aether.crypto. Inbound conversions pick a provider by the
 * concrete wire subclass and ask CryptoProviderFactory to build the key or sign from its raw data.
 * Outbound conversions read the provider name and key type and construct the matching wire class
 * over the same bytes. Composite values, such as signed keys and key pairs, are converted field by
 * field through the single-value overloads. Unrecognized combinations throw
 * UnsupportedOperationException.
 */
package io.aether.api;

import io.aether.api.common.HydrogenCurvePrivate;
import io.aether.api.common.HydrogenCurvePublic;
import io.aether.api.common.HydrogenSecretBox;
import io.aether.api.common.HydrogenSignPrivate;
import io.aether.api.common.HydrogenSignPublic;
import io.aether.api.common.Key;
import io.aether.api.common.KeySymmetric;
import io.aether.api.common.P256AesGcmCurvePrivate;
import io.aether.api.common.P256AesGcmCurvePublic;
import io.aether.api.common.P256AesGcmSignPrivate;
import io.aether.api.common.P256AesGcmSignPublic;
import io.aether.api.common.P256AesGcmSymmetric;
import io.aether.api.common.PairKeysAsymSigned;
import io.aether.api.common.PairKeysSym;
import io.aether.api.common.SignAE_ED25519;
import io.aether.api.common.SignHYDROGEN;
import io.aether.api.common.SignP256AesGcm;
import io.aether.api.common.SodiumChacha20Poly1305;
import io.aether.api.common.SodiumCurvePrivate;
import io.aether.api.common.SodiumCurvePublic;
import io.aether.api.common.SodiumSignPrivate;
import io.aether.api.common.SodiumSignPublic;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeysSigned;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.SignChecker;
import io.aether.crypto.SignedKey;
import io.aether.utils.RU;

public class CryptoUtils {

	
	//////////////////////////////// PairAsymKeysSigned

	public static PairAsymKeysSigned of(PairKeysAsymSigned k) {
		// Each half goes through the matching of overload. The crypto-side pair takes the public
		// signed key first, while the reverse conversion below passes the private key first.
		return new PairAsymKeysSigned(of(k.getPublicKey()),of(k.getPrivateKey()));
	}
	public static PairKeysAsymSigned of(PairAsymKeysSigned k) {
		return new PairKeysAsymSigned(of(k.getPrivateKey()),of(k.getPublicKeySigned()));
	}

	

	//////////////////////////////// SignedKey


	public static SignedKey of(io.aether.api.common.SignedKey key) {
		return new SignedKey(of(key.getKey()),of(key.getSign()));
	}
	/**
	 * Returns true at the first checker that meets two conditions: its provider is the same
	 * instance as the key's provider (a reference comparison), and it accepts the sign over the
	 * key's raw data. An empty checkers iterable, or no matching checker, gives false. Only the
	 * key's provider is compared, not the sign's.
	 */
	public static boolean verifySign(SignedKey key,Iterable<SignChecker> checkers) {
		AKey k=key.getKey();
		Sign s=key.getSign();
		for(SignChecker c:checkers) {
			if(c.getCryptoProvider()==k.getCryptoProvider() && c.checkSign(k.getData(),s))return true;
		}
		return false;
		
	}

	public static io.aether.api.common.SignedKey of(SignedKey key) {
		// Reads the key and sign fields directly rather than through getters, then converts each
		// one with the outbound overloads.
		return new io.aether.api.common.SignedKey(of(key.key),of(key.sign));
	}
	

	///////////////////////////////// Sign

	public static Sign of(io.aether.api.common.Sign sign) {
		// The provider is chosen by the sign's wire subclass. A null sign matches no instanceof
		// test and ends at the UnsupportedOperationException below, as does any unlisted subclass.
		if(sign instanceof SignAE_ED25519) return CryptoProviderFactory.getProvider("SODIUM").createSign(sign.getData());
		if(sign instanceof SignHYDROGEN) return CryptoProviderFactory.getProvider("HYDROGEN").createSign(sign.getData());
		if(sign instanceof SignP256AesGcm) return CryptoProviderFactory.getProvider("P256_AES_GCM").createSign(sign.getData());
		throw new UnsupportedOperationException();
	}
	public static io.aether.api.common.Sign of(Sign sign) {
		// Provider names are lowercased before matching, so a provider named SODIUM or Sodium both
		// yield SignAE_ED25519. This switch is the inverse of the instanceof chain above.
		switch(sign.getProviderName().toLowerCase()){
			case "sodium": return new SignAE_ED25519(sign.getSignData());
			case "hydrogen": return new SignHYDROGEN(sign.getSignData());
			case "p256_aes_gcm": return new SignP256AesGcm(sign.getSignData());
			default:throw new UnsupportedOperationException();
		}
		
	}
	

	/////////////////////////////////// Key

	public static <T extends AKey> T of(Key key) {
		// The fifteen wire key classes are tested in order. Curve classes map to ASYMMETRIC_PUBLIC
		// or ASYMMETRIC_PRIVATE, Sign classes map to SIGN_PUBLIC or SIGN_PRIVATE, and the three
		// symmetric classes map to SYMMETRIC, each with the provider of its family. T is inferred
		// from the caller's target type. A null or unlisted key falls through to the exception.
		if(key instanceof SodiumCurvePrivate) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PRIVATE,key.getData());
		if(key instanceof SodiumSignPublic) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PUBLIC,key.getData());
		if(key instanceof SodiumSignPrivate) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PRIVATE,key.getData());
		if(key instanceof SodiumCurvePublic) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PUBLIC,key.getData());
		if(key instanceof HydrogenCurvePrivate) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PRIVATE,key.getData());
		if(key instanceof HydrogenCurvePublic) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PUBLIC,key.getData());
		if(key instanceof HydrogenSignPublic) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PUBLIC,key.getData());
		if(key instanceof HydrogenSignPrivate) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PRIVATE,key.getData());
		if(key instanceof P256AesGcmCurvePrivate) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.ASYMMETRIC_PRIVATE,key.getData());
		if(key instanceof P256AesGcmCurvePublic) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.ASYMMETRIC_PUBLIC,key.getData());
		if(key instanceof P256AesGcmSignPublic) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SIGN_PUBLIC,key.getData());
		if(key instanceof P256AesGcmSignPrivate) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SIGN_PRIVATE,key.getData());
		if(key instanceof P256AesGcmSymmetric) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SYMMETRIC,key.getData());
		if(key instanceof SodiumChacha20Poly1305) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC,key.getData());
		if(key instanceof HydrogenSecretBox) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC,key.getData());
		
		
		throw new UnsupportedOperationException();
	}
	/**
	 * Only the three symmetric classes are accepted.
	 */
	public static <T extends AKey.Symmetric> T of(KeySymmetric key) {
		// A null key, or any other KeySymmetric implementation, reaches the exception. The
		// provider and key type chosen agree with the symmetric branches of the general Key
		// conversion.
		if(key instanceof SodiumChacha20Poly1305) return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC,key.getData());
		if(key instanceof HydrogenSecretBox) return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC,key.getData());
		if(key instanceof P256AesGcmSymmetric) return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SYMMETRIC,key.getData());
		throw new UnsupportedOperationException();
	}
	
	/////////////////////////////////// KeyConstructor
	
	public static CryptoEngine makeProvider(io.aether.api.common.Key key) {
		// Resolves through the general Key overload, so any key that overload rejects fails here
		// first.
		AKey k=of(key);
		// Only public asymmetric keys and symmetric keys can become a CryptoEngine. Private and
		// signing keys are listed explicitly but share the default throw.
		switch(k.getKeyType()){
			case ASYMMETRIC_PUBLIC: return ((AKey.AsymmetricPublic)k).toCryptoEngine();
			case SYMMETRIC: return ((AKey.Symmetric)k).toCryptoEngine();
			case ASYMMETRIC_PRIVATE:
			case SIGN_PRIVATE:
			case SIGN_PUBLIC:
			default:throw new UnsupportedOperationException();
			
		}
	}

	public static <T extends Key> T of(AKey key) {
		// The outer cases have no break yet never fall through, because every inner branch either
		// returns or throws. Example: provider Hydrogen with type SYMMETRIC lowercases to hydrogen
		// and yields a HydrogenSecretBox over the same data bytes. This is the inverse of the
		// instanceof chain in the Key overload.
		switch(key.getProviderName().toLowerCase()){
			case "sodium":
				switch(key.getKeyType()){
					// Each new wire key goes through RU.cast before being returned as T.
					case ASYMMETRIC_PUBLIC: return RU.cast(new SodiumCurvePublic(key.getData()));
					case SYMMETRIC: return RU.cast(new SodiumChacha20Poly1305(key.getData()));
					case ASYMMETRIC_PRIVATE: return RU.cast(new SodiumCurvePrivate(key.getData()));
					case SIGN_PRIVATE: return RU.cast(new SodiumSignPrivate(key.getData()));
					case SIGN_PUBLIC: return RU.cast(new SodiumSignPublic(key.getData()));
					default:throw new UnsupportedOperationException();
					
				}
	
			case "hydrogen":
				switch(key.getKeyType()){
				case ASYMMETRIC_PUBLIC: return RU.cast(new HydrogenCurvePublic(key.getData()));
				case SYMMETRIC: return RU.cast(new HydrogenSecretBox(key.getData()));
				case ASYMMETRIC_PRIVATE: return RU.cast(new HydrogenCurvePrivate(key.getData()));
				case SIGN_PRIVATE: return RU.cast(new HydrogenSignPrivate(key.getData()));
				case SIGN_PUBLIC: return RU.cast(new HydrogenSignPublic(key.getData()));
				default:throw new UnsupportedOperationException();
				
			}

			case "p256_aes_gcm":
				switch(key.getKeyType()){
				case ASYMMETRIC_PUBLIC: return RU.cast(new P256AesGcmCurvePublic(key.getData()));
				case SYMMETRIC: return RU.cast(new P256AesGcmSymmetric(key.getData()));
				case ASYMMETRIC_PRIVATE: return RU.cast(new P256AesGcmCurvePrivate(key.getData()));
				case SIGN_PRIVATE: return RU.cast(new P256AesGcmSignPrivate(key.getData()));
				case SIGN_PUBLIC: return RU.cast(new P256AesGcmSignPublic(key.getData()));
				default:throw new UnsupportedOperationException();
			}
			default:throw new UnsupportedOperationException();
		}
		
	}
	
	////////////////////////////////// PairKeysSym

	public static PairKeysSym of(PairSymKeys kk) {
		// Both directions are converted independently and keep their roles: clientToServer stays
		// clientToServer and serverToClient stays serverToClient.
		return new PairKeysSym(of(kk.getClientToServer()),of(kk.getServerToClient()));
	}
	public static PairSymKeys of(PairKeysSym kk) {
		return new PairSymKeys(of(kk.getClientToServer()),of(kk.getServerToClient()));
	}

	
	
}
