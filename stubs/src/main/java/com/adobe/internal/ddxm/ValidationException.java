package com.adobe.internal.ddxm;

/** Stand-in for the maker's DDX assembler (not served by any registry): a DDX document that is not valid. */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
