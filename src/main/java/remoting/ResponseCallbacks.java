package remoting;

/**
 * Callbacks for the answers of REST calls.
 */
public final class ResponseCallbacks {

    /**
     * Holds only the callback interface; never instantiated.
     */
    private ResponseCallbacks() {
    }

    /** The answer's body as a string, or the cause of the failure. */
    public interface StringCallback {

        void onSuccess(String response);

        void onError(Throwable t);
    }
}
