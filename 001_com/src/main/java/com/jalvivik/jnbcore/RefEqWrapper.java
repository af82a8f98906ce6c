package com.jalvivik.jnbcore;

/**
 * This is a package-private wrapper class that employs object reference equality in
 * its equals() method. It's used in the context of hashtables whose keys are objects of classes that
 * override equals(). The point is to use reference-equality rather than the possibly-overridden equals()
 * implementation, to avoid false equality.
 */

final class RefEqWrapper {
  private Object theObject;

  public RefEqWrapper(Object theObject) {
    this.theObject = theObject;
  }

  /**
   * Two wrappers are equal only when they wrap the very same object, even if its equals() would
   * say otherwise.
   */
  public boolean equals(Object otherObj) {
    if (theObject == ((RefEqWrapper)otherObj).theObject) {
      return true;
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Matches the reference equality above. A wrapped null hashes to 0.
    return System.identityHashCode(theObject);
  }
}
