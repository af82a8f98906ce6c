package com.bravirel.jbuddy;

/**
 * Stand-in for the instant-messaging gateway type of a proprietary IM library that no registry
 * serves. The event gateway service only checks the signature of the jar holding this type, and
 * this one is unsigned, so the check fails.
 */
public interface IGateway {
}
