package za.co.lannelor.util;

/**
 * The body of a platform response and whether the request succeeded (status 200). success is
 * false until it is set.
 */
public class JSONResponse {
    private boolean success = false;
    private String responseString;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }
}
