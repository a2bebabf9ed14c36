package util;

import model.Installation;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the properties of an installation into a map, the form a model is created from.
 */
public final class PropertyHelper {

    private PropertyHelper() {
    }

    /**
     * The properties set on the installation. Properties whose value is null are left out unless
     * includeNulls; the installation's required params (its id and device type) are added only when
     * includeRequired, since callers usually add them themselves.
     */
    public static Map<String, Object> getProperties(Object installation, boolean includeNulls, boolean includeRequired) {
        // Anything but an Installation throws ClassCastException.
        Installation source = (Installation) installation;
        Map<String, Object> properties = new HashMap<>();
        for (Map.Entry<String, Object> entry : source.getProperties().entrySet()) {
            // With includeNulls false, a property set to null, e.g. subscriptions, is not sent at
            // all.
            if (includeNulls || entry.getValue() != null) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        if (includeRequired) {
            // Added last, so "id" and "deviceType" override any same-named property.
            properties.putAll(source.getRequireParams());
        }
        return properties;
    }
}
