package coldfusion.server;

/**
 * Web services: the class path that generated stubs compile against.
 */
public interface XmlRpcService extends Service {
    String getClassPath();

    void setClassPath(String classPath);
}
