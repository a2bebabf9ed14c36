/*
 * Pairs a JSON payload with the EventStatus that tells EventDispatcher how to handle it.
 */
package com.lorredex.push;

import org.json.JSONObject;

final class CommunicateEvent {
	public JSONObject data;
	public EventStatus status;
	
	public CommunicateEvent(JSONObject data, EventStatus status) {
		this.data = data;
		this.status = status;
	}
}
