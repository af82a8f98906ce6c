/*
 * Handles each call on a dynamic proxy by turning it into a callback request for a
 * CallbackDispatcher and blocking until a result or exception comes back. invoke first waits until
 * registerCallbackDispatcher has supplied the dispatcher. It then reserves an id in the
 * dispatcher's result pool, queues a CallbackInfo and polls the pool entry until its result is
 * assigned.
 */
package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * An invocation handler that forwards calls as callbacks through a CallbackDispatcher
 * and waits for their results.
 */

public class SyncCallbackInvocationHandler implements CallbackInvocationHandler,
                                                      Serializable {
  private CallbackDispatcher theDispatcher = null;
  private Object callbackDispatcherLock = new Object();

  /*
   * Do the actual call-back to .Net.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Need to guard against hashCode/equals/toString.
    if (method.getDeclaringClass() == java.lang.Object.class) {
      // Proxy routes only hashCode, equals and toString from Object here, so the final branch
      // handles toString; all three are answered locally without a callback.
      String methodName = method.getName();
      if (methodName.equals("hashCode")) {
        return new Integer(hashCode());
      } else if (methodName.equals("equals")) {
        Object otherProxy = args[0];
        if (otherProxy == null) {
          return new Boolean(false);
        } else if (proxy.getClass() != otherProxy.getClass()) {
          return new Boolean(false);
        } else {
          // Two proxies are equal only when they share a proxy class and their handlers compare
          // equal through this handler's equals.
          InvocationHandler otherInvocationHandler = Proxy.getInvocationHandler(otherProxy);
          boolean eq = equals(otherInvocationHandler);
          return new Boolean(eq);
        }
      } else {
        return toString();
      }
    }

    synchronized (callbackDispatcherLock) {
      // Waits in 5 ms steps and ignores interrupts, so the call blocks until
      // registerCallbackDispatcher has run.
      while (theDispatcher == null) {
        try {
          callbackDispatcherLock.wait(5);  // the timeout is arbitrary
        } catch (InterruptedException ie) {}
      }
    }

    // Add to resultPool.
    Long callId = theDispatcher.getCallbackResultPool().addToPool();

    // Build the callbackInfo.
    CallbackInfo info = new CallbackInfo(method.getName(), makeSignature(method.getParameterTypes()), args, callId.longValue());
    // The pool entry was created before the request is queued, so the callId already exists when
    // the reply is stored.
    theDispatcher.addToCallbackQueue(info);

    // Wait for a result to arrive.
    CallbackResultPool.ObjectWrapper resultObj = theDispatcher.getCallbackResultPool().getFromPool(callId);

    synchronized (resultObj) {
      while (!resultObj.resultAssigned) {
        try {
          resultObj.wait(5);  // the timeout is arbitrary
        } catch (InterruptedException ie) {}
      }
    }
    theDispatcher.getCallbackResultPool().removeFromPool(callId);

    Throwable theException = resultObj.theException;
    if (theException != null) {
      throw theException;
    }

    return resultObj.theObject;
  }

  public void registerCallbackDispatcher(CallbackDispatcher theDispatcher) {
    synchronized (callbackDispatcherLock) {
      this.theDispatcher = theDispatcher;
      callbackDispatcherLock.notify();
    }
  }


  /**
   * Example: parameters (int, String[]) give {"int", "[Ljava.lang.String;"}, the names
   * Class.getName reports.
   */
  private String[] makeSignature(Class[] classes) {
    int numClasses = classes.length;
    String[] signature = new String[numClasses];
    for (int i=0; i<numClasses; i++) {
      signature[i] = classes[i].getName();
    }
    return signature;
  }
}
