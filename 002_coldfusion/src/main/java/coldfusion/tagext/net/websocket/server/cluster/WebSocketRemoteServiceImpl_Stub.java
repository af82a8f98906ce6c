/*
 * Client-side RMI stub that forwards every WebSocketRemoteService call through the RemoteRef it
 * was built with. A static initializer resolves one reflective Method per remote operation once,
 * when the class loads. Each instance method passes its Method, its arguments and a fixed
 * operation number to RemoteRef.invoke, then casts the returned object to the declared type.
 * RuntimeException and RemoteException are rethrown unchanged, and any other checked exception
 * from the transport is wrapped in UnexpectedException so every method keeps its declared throws
 * clause.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;

public final class WebSocketRemoteServiceImpl_Stub
  extends RemoteStub
  implements WebSocketRemoteService
{
  private static final long serialVersionUID = 2L;
  /**
   * Reflective handles for the remote operations, shared by all instances; they are filled only by
   * the static block below and read on every call.
   */
  private static Method $method_addPeer_0;
  private static Method $method_getPeers_1;
  private static Method $method_getRemoteServerName_2;
  private static Method $method_invoke_3;
  private static Method $method_numPeers_4;
  private static Method $method_removePeer_5;
  private static Method $method_toStub_6;
  /**
   * Lazily cached Class objects; each ternary in the static block loads a class only while its
   * field is still null, so the interface and each parameter type are loaded once.
   */
  static Class webSocketRemoteServiceClass;
  static Class peerInfoClass;
  static Class methodInvocationDataClass;
  
  /**
   * Runs once at class load; if any lookup fails, no instance of the stub can be used.
   */
  static
  {
    try
    {
      $method_addPeer_0 = 
      
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("addPeer", new Class[] { peerInfoClass == null ? (peerInfoClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.PeerInfo")) : peerInfoClass });
      $method_getPeers_1 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("getPeers", new Class[0]);
      $method_getRemoteServerName_2 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("getRemoteServerName", new Class[0]);
      $method_invoke_3 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("invoke", new Class[] { methodInvocationDataClass == null ? (methodInvocationDataClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.MethodInvocationData")) : methodInvocationDataClass });
      $method_numPeers_4 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("numPeers", new Class[0]);
      $method_removePeer_5 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("removePeer", new Class[] { peerInfoClass == null ? (peerInfoClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.PeerInfo")) : peerInfoClass });
      $method_toStub_6 = 
        (webSocketRemoteServiceClass == null ? (webSocketRemoteServiceClass = loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService")) : webSocketRemoteServiceClass).getMethod("toStub", new Class[0]);
    }
    catch (NoSuchMethodException e)
    {
      // A missing method means the interface no longer matches this stub, so loading fails with an
      // Error instead of failing later on a call.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
  
  /**
   * The RemoteRef carries the endpoint; every method below sends its call through it via the
   * inherited ref field.
   */
  public WebSocketRemoteServiceImpl_Stub(RemoteRef remoteRef)
  {
    super(remoteRef);
  }
  
  public void addPeer(PeerInfo peerInfo)
    throws RemoteException
  {
    try
    {
      // The long literal identifies this operation to the remote side; it must stay paired with
      // this Method or the server cannot dispatch the call.
      this.ref.invoke(this, $method_addPeer_0, new Object[] { peerInfo }, -7808028779373601728L);
      return;
    }
    catch (RuntimeException e)
    {
      // The catch order matters: unchecked and remote failures pass through as they are, and only
      // the remaining checked exceptions reach the final wrapper.
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces as an
   * Error from the static initializer.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public List getPeers()
    throws RemoteException
  {
    try
    {
      // A null argument array is passed because this operation takes no parameters.
      Object result = this.ref.invoke(this, $method_getPeers_1, null, 2762227272481678229L);
      return (List)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public String getRemoteServerName()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getRemoteServerName_2, null, 9038091486255654629L);
      return (String)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public Object invoke(MethodInvocationData methodInvocationData)
    throws RemoteException
  {
    try
    {
      // The remote result is returned uncast, since the interface declares Object.
      return this.ref.invoke(this, $method_invoke_3, new Object[] { methodInvocationData }, -9063165899657472096L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public int numPeers()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_numPeers_4, null, 6736565850047604099L);
      // The remote side returns the int boxed; a null result here would throw NullPointerException
      // on unboxing.
      return ((Integer)result).intValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public void removePeer(PeerInfo peerInfo)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_removePeer_5, new Object[] { peerInfo }, 3658954067876628276L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public Remote toStub()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_toStub_6, null, -2304636231455611435L);
      return (Remote)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
