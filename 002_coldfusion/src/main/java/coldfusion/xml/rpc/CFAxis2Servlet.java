package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.IOException;
import java.util.MissingResourceException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.AxisFault;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.transport.http.AxisServlet;

/**
 * Overriding default Axis Servlet to return custom Listing Agent.
 * Deploying CFC's dynamically during doGet and doPost requests.
 */
public class CFAxis2Servlet extends AxisServlet {
    /**
     * Overriding function to return custom Listing Agent.
     */
    protected void initGetRequestProcessors(ServletConfig config) {
        agent = new CFListingAgent(configContext);
    }

    /**
     * Overriding function to deploy CFC if not already present.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Deploying before Axis2 dispatches makes a CFC whose first request is a POST known to the
        // engine.
        processService(req);
        super.doPost(req, resp);
    }

    /**
     * Overriding function to deploy CFC if not already present.
     * Also used to generate WSDL, for which it takes URL as "http://localhost:8300/ows/sbm/test/testservice.cfc?WSDL".
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processService(request);
        super.doGet(request, response);
    }

    /**
     * Any stale service is undeployed first, so the lookup below finds nothing and redeploys it
     * within the same request.
     */
    private void processService(HttpServletRequest req) throws AxisFault {
        String serviceName = WebServiceUtil.getServiceName(req.getRequestURL().toString());
        undeployServiceIfModified(req, serviceName);
        AxisService service = axisConfiguration.getService(serviceName);
        if (null == service) {
            deployService(req);
        }
    }

    /**
     * Undeploying the service if the corresponding CFC has no skeleton class
     * in its CFC-Metadata while the service is still deployed.
     */
    private void undeployServiceIfModified(HttpServletRequest request, String serviceName) throws AxisFault {
        try {
            String path = Utils.getServletPath(request);
            // Drops the ".cfc" extension. For example, "/ows/sbm/test/testservice.cfc" becomes
            // "/ows/sbm/test/testservice".
            path = path.substring(0, path.length() - 4);
            NeoPageContext pageContext = (NeoPageContext) request.getAttribute("coldfusion.runtime.NeoPageContext");
            AttributeCollection metadata = (AttributeCollection)
                    MetadataUtils.getComponentMetadata(path, pageContext, null);
            Class skeletonClass = (Class) metadata.get("skeleton");
            // The service is removed only when the metadata has no skeleton class while the
            // service is still deployed.
            if (null == skeletonClass) { //component is deleted
                if (null != axisConfiguration.getService(serviceName)) {
                    undeployService(serviceName);
                }
            }
        } catch (Throwable t) {
            // Any failure here, including missing metadata or a missing page context, ends the
            // request as an AxisFault.
            throw new AxisFault(RB.getString(this, "CFAxis2Servlet.errorWhileUndeploying"), t);
        }
    }

    private void undeployService(String serviceName) throws AxisFault {
        // The service group shares the service name. It is removed from the configuration first,
        // and then its context is removed.
        AxisServiceGroup serviceGroup = axisConfiguration.removeServiceGroup(serviceName);
        configContext.removeServiceGroupContext(serviceGroup);

    }

    /**
     * Deploy services dynamically on the fly.
     */
    private void deployService(HttpServletRequest req) throws AxisFault, MissingResourceException {
        CFComponentSkeleton cfcObject = null;
        try {
            cfcObject = getCFCObject(req);
        } catch (Throwable throwable) {
            CFCInvocationException ex;
            // The AxisFault's cause is a CFCInvocationException built from the original throwable.
            ex = CFComponentSkeleton.__createCFCInvocationException(throwable);
            throw new AxisFault(RB.getString(this, "CFCHandler.skeletonError"), ex);
        }
        // A fresh deployer is created per deployment and bound to this servlet's configuration
        // context.
        CFCDeployer deployer = new CFCDeployer();
        deployer.init(configContext);
        DeploymentFileData data = new CFDeploymentFileData(deployer, cfcObject, req);
        data.deploy();

    }

    /**
     * Trigger compile and initialization of the skeleton class
     * and return its instance.
     */
    private CFComponentSkeleton getCFCObject(HttpServletRequest req) throws Throwable {
        /*
         * pathInfo should be like the following:
         * '/<context>/<component fully qualified name as dots>.cfc?wsdl'
         * For eg, "/ows/sbm/test/testservice.cfc?..."
         */
        String path = Utils.getServletPath(req);
        NeoPageContext pageContext = (NeoPageContext) req.getAttribute("coldfusion.runtime.NeoPageContext");
        return SkeletonClassLoader.newInstance(path, pageContext);
    }
}
