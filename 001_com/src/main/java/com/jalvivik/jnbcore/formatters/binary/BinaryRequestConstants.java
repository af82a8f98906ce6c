package com.jalvivik.jnbcore.formatters.binary;

/**
 * Constants of the binary request format.
 */
public interface BinaryRequestConstants {
}
