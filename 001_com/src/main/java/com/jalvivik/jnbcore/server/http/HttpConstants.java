package com.jalvivik.jnbcore.server.http;

/**
 * Constants of the HTTP transport.
 */
interface HttpConstants {
}
