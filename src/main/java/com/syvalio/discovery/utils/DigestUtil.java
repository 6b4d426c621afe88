/*
 * Provides static helpers for archive downloads. encode turns bytes into single-line Base64.
 * verifyDigest streams a file through MessageDigest and compares the encoded result with the
 * descriptor's stored digest, so the stored value must be in that same Base64 form. A failure to
 * hash is reported as DigestVerificationException, while a mismatch returns false.
 */
package com.syvalio.discovery.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.exception.DigestVerificationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes binary values as text, and checks downloaded archives against the digest their
 * archive_state row records.
 */
public final class DigestUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private DigestUtil() {
    }

    /**
     * Base64 without line breaks, so the text can be concatenated and sent as one value.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Computes the digest of the file with the descriptor's digest algorithm and compares its
     * encoding with the descriptor's digest. An archive with no recorded digest has nothing to be
     * checked against and passes. An unknown algorithm or an unreadable file throws.
     */
    public static boolean verifyDigest(ArchiveDescriptor descriptor, File file) throws DigestVerificationException {
        if (TextUtils.isEmpty(descriptor.getDigest())) {
            return true;
        }

        InputStream in = null;
        try {
            if (TextUtils.isEmpty(descriptor.getDigestAlg())) {
                throw new NoSuchAlgorithmException("No digest algorithm for " + descriptor);
            }
            MessageDigest messageDigest = MessageDigest.getInstance(descriptor.getDigestAlg());
            in = new BufferedInputStream(new FileInputStream(file));
            // Reads in 8 KB chunks, so memory use does not grow with the file size.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the first read bytes are hashed, because the last chunk usually fills just
                // part of the buffer.
                messageDigest.update(buffer, 0, read);
            }
            // Plain String equality, so the comparison is case-sensitive and the two encodings
            // must match exactly.
            return descriptor.getDigest().equals(encode(messageDigest.digest()));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new DigestVerificationException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do with a stream that was only read
                }
            }
        }
    }
}
