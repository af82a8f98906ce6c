package flex.data.messages;

/**
 * Stand-in for the message of the data management services (LiveCycle Data Services, not served
 * by any registry): only its body, the changed item or its arguments.
 */
public class DataMessage {
    private Object body;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
