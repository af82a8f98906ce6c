/*
 * Supplies the Axis2 service object stored in the "serviceObject" parameter, first binding the
 * current request's page context when that object is a CFComponentSkeleton.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;

import org.apache.axis2.description.AxisService;

public class CFServiceObjectSupplier  {

	public java.lang.Object getServiceObject(AxisService service) {
        Object value = service.getParameter("serviceObject").getValue();
        if ( value instanceof CFComponentSkeleton )
        {
            CFComponentSkeleton skeleton = (CFComponentSkeleton) value;
            skeleton.__setPageContext( FusionContext.getCurrent().pageContext );
        }
		return value;
	}

	
}
