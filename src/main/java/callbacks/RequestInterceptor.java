package callbacks;

import java.util.Map;

/**
 * Sees a model's properties just before they are sent, and returns the properties to send.
 */
public interface RequestInterceptor {

    /**
     * The returned map is what gets sent; returning the argument unchanged sends the properties as
     * they are.
     */
    Map<String, ?> beforeSendingRequest(Map<String, Object> properties);
}
