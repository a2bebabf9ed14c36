/*
 * Kinds of items handled: message, event and track.
 */
package com.lorredex.push;

enum EventType {
    message,
    event,
    track
}
