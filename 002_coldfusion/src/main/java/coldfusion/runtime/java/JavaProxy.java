package coldfusion.runtime.java;

/**
 * A Java object handed to CFML code; the object it stands for is getObject().
 */
public class JavaProxy {
    protected Object object;

    public JavaProxy(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
