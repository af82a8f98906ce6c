package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the answer to performBlockingInteraction: an update, or a URL to redirect to. */
public class BlockingInteractionResponse {
    private UpdateResponse updateResponse;
    private String redirectURL;

    public UpdateResponse getUpdateResponse() {
        return updateResponse;
    }

    public void setUpdateResponse(UpdateResponse updateResponse) {
        this.updateResponse = updateResponse;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }
}
