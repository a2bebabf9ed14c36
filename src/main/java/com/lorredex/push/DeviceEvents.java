/*
 * Enumerates device-level events; only a device ID change is defined.
 */
package com.lorredex.push;

public enum DeviceEvents {
    DeviceIdChange
}
