/*
 * Deployment descriptor for Axis2 that carries an already created service object and the HTTP
 * request that triggered deployment, with no backing file passed to the Axis2 base.
 */
package coldfusion.xml.rpc;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.deployment.Deployer;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;

public class CFDeploymentFileData extends DeploymentFileData {

	private Object serviceObject;
	private HttpServletRequest req;

	public CFDeploymentFileData(Deployer deployer, Object serviceObject, HttpServletRequest req) {
		super(null, deployer);
		this.serviceObject = serviceObject;
		this.req = req;
	}
	
	public Object getServiceObject() {
		return serviceObject;
	}
	
	public HttpServletRequest getReq() {
		return req;
	}

}
