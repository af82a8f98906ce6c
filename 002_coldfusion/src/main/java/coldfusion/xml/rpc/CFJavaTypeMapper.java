/*
 * Parameter-name mapper for Axis2 code generation. Unnamed parameters get "param" plus a counter
 * that wraps at 1000, giving names from param0 to param999, while named ones are turned into Java
 * identifiers and recorded in parameterNameList.
 */
package coldfusion.xml.rpc;

import javax.xml.namespace.QName;

import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.wsdl.databinding.JavaTypeMapper;

public class CFJavaTypeMapper extends JavaTypeMapper {
    
    @Override
    public String getParameterName(QName qname){
        // The reset happens before use, so after "param999" the next unnamed parameter gets
        // "param0"; named parameters never advance the counter.
        if (this.counter == 1000) {
          this.counter =  0;
        }
        if ((qname == null) || (qname.getLocalPart().length() == 0)) {
          return "param"+counter++;
        }
        String paramName =  JavaUtils.xmlNameToJavaIdentifier(qname.getLocalPart());
        this.parameterNameList.add(paramName);
        return paramName;
    }
    
}
