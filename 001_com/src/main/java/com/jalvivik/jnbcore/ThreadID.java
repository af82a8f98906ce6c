/*
 * Gives each thread a 16-byte id built from two consecutive counter values, and returns the same
 * array for that thread on every later call.
 */
package com.jalvivik.jnbcore;

import java.util.HashMap;

/**
 * Assigns each thread a unique 16-byte identifier.
 */
public final class ThreadID {
  private static HashMap threadMap = new HashMap();
  private static long threadIDCounter = 0;
  private ThreadID() {
  }

  /**
   * Synchronized on the class so the map check and the two counter increments act as one step, and
   * no two threads share counter values. Map entries are never removed here.
   */
  public synchronized static byte[] getThreadID() {
    // For efficiency, we only want to instantiate a new array when necessary.
    Thread currThread = Thread.currentThread();
    byte[] id;
    if (threadMap.containsKey(currThread)) {
      id = (byte[])threadMap.get(currThread);
    } else {
      id = new byte[16];
      // Example: the first thread gets beta 0 and alpha 1, so every byte is 0 except id[8], which
      // is 1; the next thread gets 2 and 3. Each long is stored low byte first.
      long beta = threadIDCounter++;
      long alpha = threadIDCounter++;
      id[0] = (byte)(0xFF & beta);
      id[1] = (byte)(0xFF & (beta >> 8));
      id[2] = (byte)(0xFF & (beta >> 16));
      id[3] = (byte)(0xFF & (beta >> 24));
      id[4] = (byte)(0xFF & (beta >> 32));
      id[5] = (byte)(0xFF & (beta >> 40));
      id[6] = (byte)(0xFF & (beta >> 48));
      id[7] = (byte)(0xFF & (beta >> 56));
      id[8] = (byte)(0xFF & alpha);
      id[9] = (byte)(0xFF & (alpha >> 8));
      id[10] = (byte)(0xFF & (alpha >> 16));
      id[11] = (byte)(0xFF & (alpha >> 24));
      id[12] = (byte)(0xFF & (alpha >> 32));
      id[13] = (byte)(0xFF & (alpha >> 40));
      id[14]  = (byte)(0xFF & (alpha >> 48));
      id[15] = (byte)(0xFF & (alpha >> 56));
      threadMap.put(currThread,id);
    }
    return id;
  }

}
