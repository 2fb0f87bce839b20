/*
 * Gson fills the fields by name; a reply that lacks message keeps the empty string rather than
 * null.
 */
package network;

/**
 * The screenshot server's JSON reply.
 */
public class UploadResponse {
    private boolean success;
    private String message = "";

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
