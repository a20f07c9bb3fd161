package edu.melvatix.dasu.util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a file was signed with the Dasu servers' key. The public key (X.509, DER) is
 * shipped in the plugin jar as dasu-public.key.
 */
public class DigitalSignatureManager {
	private static final String PUBLIC_KEY = "/dasu-public.key";

	/**
	 * @return true when signatureFile holds a valid SHA256withRSA signature of file
	 */
	public static boolean verify(String file, String signatureFile) {
		try {
			InputStream in = DigitalSignatureManager.class.getResourceAsStream(PUBLIC_KEY);
			byte[] keyBytes;
			try {
				keyBytes = in.readAllBytes();
			} finally {
				in.close();
			}
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update(Files.readAllBytes(Paths.get(file)));
			return signature.verify(Files.readAllBytes(Paths.get(signatureFile)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
