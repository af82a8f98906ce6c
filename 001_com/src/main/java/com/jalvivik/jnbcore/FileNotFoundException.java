/*
 * Checked exception that keeps its message in its own field and overrides getMessage, so the
 * no-argument constructor gives a null message.
 */
package com.jalvivik.jnbcore;

/**
 * FileNotFound exception for JalviVik.
 * 
 */
public final class FileNotFoundException extends Exception {

    public FileNotFoundException() { }

    public FileNotFoundException(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
    private String message;
}
