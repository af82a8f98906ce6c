/*
 * Runs MethodInvocationData calls against peer stubs on a fixed pool of ten threads. executeTask
 * wraps the stub and data in a CallableTask and returns its Future. The Future's get yields the
 * result of invoke, or wraps the RemoteException it threw in an ExecutionException.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.RemoteException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RemoteMethodExecutor {

	private static final int NTHREDS = 10;
	private static ExecutorService executor;
	
	public RemoteMethodExecutor(){
		 executor = Executors.newFixedThreadPool(NTHREDS);
	}
	
	/**
	 * The stub is not called here, so the declared RemoteException is not thrown by this method;
	 * call failures reach the caller through the Future.
	 */
	public Future executeTask(WebSocketRemoteService targetedNode, MethodInvocationData data) throws RemoteException{
		
		CallableTask task = new CallableTask(targetedNode, data);
		return executor.submit(task);
	}
	
	class CallableTask implements Callable{
		WebSocketRemoteService stub;
		MethodInvocationData data;
		public CallableTask(WebSocketRemoteService stub, MethodInvocationData data){
			this.stub = stub;
			this.data = data;
		}
		
		public Object call() throws RemoteException{
			return stub.invoke(data);
		}
	}
	
	
}
