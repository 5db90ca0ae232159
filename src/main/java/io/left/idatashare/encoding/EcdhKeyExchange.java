package io.left.idatashare.encoding;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

/**
 * This class uses the ECDH algorithm to calculate a shared secret from the local private key and a peer's public key
 */
public final class EcdhKeyExchange {
    /**Private instance of this class */
    private static final EcdhKeyExchange instance = new EcdhKeyExchange();
    /** The public key bytes*/
    public byte[] publicKey;
    /** The private key bytes used for the key agreement*/
    public byte[] privateKey;
    /** The generated shared secret in a byte array*/
    public byte[] sharedSecret;
    /** The key pair generator required to generate the key pairs*/
    public KeyPairGenerator keyPairGenerator;

    private static final char[] HEX_CHAR_TABLE = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    /** Private constructor to initialize the provider and key pair generator*/
    private EcdhKeyExchange() {
        Security.addProvider(new BouncyCastleProvider());
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("ECDH", "SC");
            keyPairGenerator.initialize(new ECGenParameterSpec("prime192v1"), new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the single shared instance of the class
     * @return instance field
     */
    static public EcdhKeyExchange getInstance() {
        return instance;
    }

    /**
     * This is a private method to convert a byte array into the string hexadecimal chars
     * @param buf the byte array to be converted
     * @return the string hexadecimal chars
     */
    private static String toHex(byte[] buf) {
        char[] result = new char[2*buf.length];
        for(int i = 0; i < buf.length; i++) {
            int v = buf[i] & 0xFF;
            result[2*i] = HEX_CHAR_TABLE[v >>> 4];
            result[2*i+1] = HEX_CHAR_TABLE[v & 0xF];
        }
        return new String(result);
    }

    /**
     * Computes the shared secret from the stored private key and the peer's public key
     * and keeps it in {@link #sharedSecret} when it is not empty
     * @param peerPublicKey the peer's public key as a hex string
     * @return    The generated shared secret as hex, or null on failure.
     */
    public final String computeSharedSecret(String peerPublicKey)
    {
        String sharedString = null;
        try{
            byte[] sKey = this.privateKey;
            BigInteger ph = new BigInteger(peerPublicKey,16);
            byte[] pubKey = ph.toByteArray();
            KeyAgreement  aKeyAgree = KeyAgreement.getInstance("ECDH", "SC");
            ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("prime192v1"); // NIST/SECG curve (prime192v1)
            KeyFactory fact = KeyFactory.getInstance("ECDH", "SC");
            ECPrivateKeySpec keySpec = new ECPrivateKeySpec(new BigInteger(sKey), parameterSpec);
            aKeyAgree.init(fact.generatePrivate(keySpec));

            ECParameterSpec params = ECNamedCurveTable.getParameterSpec("prime192v1");

            fact = KeyFactory.getInstance("ECDH", "SC");
            ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(params.getCurve().decodePoint(pubKey), params);
            aKeyAgree.doPhase(fact.generatePublic(pubKeySpec), true);
            final byte[] secret = aKeyAgree.generateSecret();
            if(null != secret && secret.length > 0) {
                sharedSecret = secret;
            }
            sharedString = toHex(secret);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return sharedString;
    }

}
