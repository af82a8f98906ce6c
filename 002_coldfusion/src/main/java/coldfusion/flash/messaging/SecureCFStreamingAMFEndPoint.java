/*
 * Streaming AMF endpoint identical to CFStreamingAMFEndPoint except that isSecure always reports
 * true.
 */
package coldfusion.flash.messaging;

public class SecureCFStreamingAMFEndPoint extends CFStreamingAMFEndPoint
{
    public SecureCFStreamingAMFEndPoint()
    {
        this(false);
    }

    public SecureCFStreamingAMFEndPoint(boolean mgmt)
    {
        super(mgmt);
    }

    public boolean isSecure()
    {
        return true;
    }
}
