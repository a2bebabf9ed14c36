/*
 * Hook that SuccessCounter calls when it reaches its target count.
 */
package com.lorredex.push.location;

public interface SuccessCallback {
    void onSuccess();
}
