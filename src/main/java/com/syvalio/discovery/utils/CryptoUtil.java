/*
 * Provides password-based key derivation, AES encryption with a random IV, and MD5 hashing of a
 * password with a numeric salt. deriveKey produces the SecretKey that encrypt expects. Both of
 * those wrap any failure in CryptographyException, while computeMd5 treats a missing MD5 provider
 * as an impossible state.
 */
package com.syvalio.discovery.utils;

import com.google.common.base.Charsets;
import com.syvalio.discovery.content.exception.CryptographyException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains methods for cryptographic operations.
 *
 */
public final class CryptoUtil {

	/**
	 * Each call draws a fresh 16-byte IV, so encrypting the same text twice gives different
	 * output. The result is the encoded IV followed directly by the encoded ciphertext with no
	 * separator, so a reader must split it at the encoded length of 16 bytes.
	 */
	public static String encrypt(SecretKey key, byte[] clearText) throws CryptographyException {
		try {
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			byte[] iv = new byte[16];
			secureRandom.nextBytes(iv);
			String ivString = DigestUtil.encode(iv);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
			byte[] encrypted = cipher.doFinal(clearText);
			String encryptedString = DigestUtil.encode(encrypted);
			return ivString + encryptedString;
		} catch (Exception e) {
			throw new CryptographyException("Error during encryption.", e);
		}
	}

	public static SecretKey deriveKey(String password, byte[] salt) throws CryptographyException {
		try {
			if (password == null || salt == null) throw new IllegalArgumentException();
			// Uses 100 iterations and a 256-bit key length. A null password or salt is rejected
			// here and surfaces as CryptographyException.
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 100, 256);
			SecretKey key = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY").generateSecret(keySpec);
			// The derived bytes are rewrapped as an AES key so the Cipher in encrypt accepts them.
			return new SecretKeySpec(key.getEncoded(), "AES");
		} catch (Exception e) {
			throw new CryptographyException("Error getting secret key.", e);
		}
	}

	/**
	 * Computes the MD5 hash of the password followed by the salt.
	 *
	 * @param password The user password.
	 * @param salt     The salt.
	 *
	 * @return The MD5 byte array.
	 */
	public static byte[] computeMd5(String password, long salt) {
		// The salt is appended as decimal text: password abc with salt 42 hashes the UTF-8 bytes
		// of abc42, giving a 16-byte digest.
		String key = password + salt;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(key.getBytes(Charsets.UTF_8));
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Can't happen!  No MD5 encoder.", e);
		}
	}
}
