/*
 * Checked exception that carries a message and the underlying cause.
 */
package com.syvalio.discovery.content.exception;

/**
 * General exception for cryptography errors.
 */
public class CryptographyException extends Exception {

    public CryptographyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
