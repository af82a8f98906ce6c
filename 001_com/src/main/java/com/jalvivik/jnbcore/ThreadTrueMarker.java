package com.jalvivik.jnbcore;

/**
 * Has no members; implementing it only tags a type.
 */
public interface ThreadTrueMarker
{
	// Marker interface for ThreadTrue objects
}
