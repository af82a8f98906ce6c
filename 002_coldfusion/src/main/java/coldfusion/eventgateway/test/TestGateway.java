/*
 * Implements a gateway that, once started, runs a background thread which queues up to five
 * generated events with the gateway services, and prints the message of each outgoing event. The
 * constructor takes the ID stamped on every event and fetches the services object. start()
 * launches eventGenerator on a new thread. stop() raises the shutdown flag that the generator loop
 * checks, then waits for the thread. The status field goes 1 then 2 during start() and 3 then 4
 * during stop().
 */
package coldfusion.eventgateway.test;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;

import java.util.Hashtable;
import java.util.Map;

public class TestGateway implements Gateway
{

    private GatewayServices gatewayService            = null;
    private String          gatewayID                 = "";
    private String[]        listeners                 = null;
    private boolean         shutdown                  = false;
    private String          cfcEntryPoint             = "onIncomingMessage";
    /**
     * Starts at 4, the same value stop() leaves behind.
     */
    private int             status                    = 4;
    private Thread          listener                  = null;

    public TestGateway(String id)
    {
        gatewayID = id;
        gatewayService = GatewayServices.getGatewayServices();
    }

    /**
     * Reads the MESSAGE entry of the event data as a String and prints it; a missing entry prints
     * as null.
     */
    public String outgoingMessage(CFEvent cfmsg)
    {
        Map data = cfmsg.getData();
        String message = (String) data.get("MESSAGE");
        System.out.println("Output Message: " + message);
        return "OK";
    }

    public void setCFCListeners(String[] listeners)
    {
        this.listeners = listeners;
    }

    public GatewayHelper getHelper()
    {
        return null;
    }

    public void setGatewayID(String id)
    {
        gatewayID = id;
    }

    public String getGatewayID()
    {
        return gatewayID;
    }

    public void start()
    {
        status = 1;
        Runnable r = new Runnable()
        {
            public void run()
            {
                eventGenerator();
            }
        };
        listener = new Thread(r);
        // Cleared before the thread starts, so a gateway stopped earlier can generate events
        // again.
        shutdown = false;
        listener.start();
        status = 2;
    }

    public void stop()
    {
        status = 3;
        shutdown = true;
        if (listener.isAlive())
        {
            try
            {
                // Waits at most 10 seconds; status still becomes 4 even if the generator has not
                // finished by then.
                listener.join(10000);
            }
            catch (InterruptedException e)
            {
            }
        }
        status = 4;
    }

    public void restart()
    {
        stop();
        start();
    }

    public int getStatus()
    {
        return status;
    }

    protected void eventGenerator()
    {

        int count = 0;

        // Ends after five events (count 0 to 4) or once stop() sets shutdown, whichever comes
        // first.
        while (!shutdown && count < 5)
        {
            CFEvent event = new CFEvent(gatewayID);
            event.setCfcMethod(cfcEntryPoint);
            event.setCfcTimeOut(10);

            Hashtable mydata = new Hashtable();
            mydata.put("MESSAGE", "Here is the event data " + count);
            event.setData(mydata);
            event.setGatewayType("TestGateway");
            // The originator ID carries the same count as the MESSAGE text, e.g. message0 with
            // "Here is the event data 0".
            event.setOriginatorID("message" + count);
            gatewayService.addEvent(event);
            count++;
        }

    }

}
