package io.left.idatashare.util.passgen;

/**
 * Derives a site password from a master password and a domain.
 */
public interface PassGen {

    String generate(String password, String domain) throws PassGenException;

    class PassGenException extends Exception {
        public PassGenException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
