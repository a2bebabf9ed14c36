/*
 * Keeps stored client event data moving to the server, reacting to bus events about connection,
 * app state, payloads and request outcomes. One registered instance receives ConnectionStatus,
 * AppState, CommunicateEvent and EventStatus posts through its onEvent overloads. These update
 * shared flags such as connected, connecting, foreground, launched, connectionTimeout and
 * installationPending, then pick a send path. With a live connection, data goes out as a publish
 * tracked by a random pending id. Otherwise it goes through a request that needs an installation
 * id, and the request's callback feeds its outcome back into onEvent(EventStatus).
 */
package com.lorredex.push;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventDispatcher {

	private String tag = EventStatus.class.getName();
	private EventBus eventBus = EventBus.getDefault();
	private static EventDispatcher instance;

	private boolean launched = false;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean foreground = false;
	private boolean background = false;
	private boolean connectionTimeout = false;

	private boolean installationPending = false;

	/**
	 * Lazily creates the single instance and registers it on the default bus, so the onEvent
	 * overloads receive posts from then on.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
			instance.eventBus.register(instance);
		}
		return instance;
	}

	public final void onEvent(ConnectionStatus connectionStatus) {

		// Both flags are cleared on every status, so any status other than CONNECTED or CONNECTING
		// leaves the dispatcher neither connected nor connecting.
		connected = false;
		connecting = false;
		if (connectionStatus == ConnectionStatus.CONNECTED) {

			connected = true;
			connectionTimeout = false;

			// A pending installation blocks this flush; the flag is cleared on every connect
			// either way, so only one flush is skipped.
			if (!installationPending) {
				if (EventStorage.checkHasData()) {
					sendEventDataWithPublishFallback();
				}
			}
			installationPending = false;

		} else if (connectionStatus == ConnectionStatus.CONNECTING) {
			connecting = true;
		}
	}

	public final void onEvent(AppState appState) {

		if (appState == AppState.LAUNCH) {

			launched = true;
			background = false;

		} else if (appState == AppState.FOREGROUND) {
			// Sends only on a FOREGROUND that follows LAUNCH while foreground is already set, then
			// clears launched so this happens once per launch; a recorded timeout suppresses it.
			if (launched && this.foreground) {
				launched = false;
				if (!connectionTimeout) {
					sendEventDataWithPublishFallback();
				}
			}
			background = false;
			this.foreground = true;

		} else if (appState == AppState.BACKGROUND) {

			launched = false;
			this.foreground = true;
			background = true;

		} else if (appState == AppState.INITIALIZED) {

			if (EventStorage.checkHasData()) {
				EventStorage.markAllClean();
			}

		} else if (appState == AppState.REGISTERING) {

			if (EventStorage.checkHasData()) {
				installationPending = true;
			}

		} else if (appState == AppState.REGISTERED) {

			if (EventStorage.checkHasData()) {
				installationPending = false;
				EventStorage.purgeSentData();
			}
		}
	}

	/*
	 * important methods of event management class, 1- handle CommunicateEvent
	 * status, which could start some operations 2- store different incoming
	 * event data in different situations 3- dispatching data at different
	 * situations, according to foreground/background flags
	 */
	public final void onEvent(CommunicateEvent communicateEvent) {

		String pId = null;
		if (communicateEvent.data != null) {

			pId = communicateEvent.data.optString("id");

			if (communicateEvent.status == EventStatus.PublishDelivered) {
				if (pId != null) {
					if (EventStorage.removePendingId(pId)) {
						EventStorage.purgeSentData();
					}
				}
				// Delivery acknowledgements are never stored; sent data is purged only when the id
				// was still pending.
				return;

			} else if (communicateEvent.status == EventStatus.NotConnectedToPushTrackEvent) {

				try {
					// For this status the id comes from the nested data object; if that object is
					// missing, the exception leaves pId as the outer id, which is still recorded
					// as pending before the payload is stored.
					pId = communicateEvent.data.getJSONObject("data").optString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (pId != null) {
					EventStorage.addPendingId(pId);
				}

			}

			EventStorage.storeData(communicateEvent.data);
		}

		if (communicateEvent.status == EventStatus.DismissedNotification) {

			sendPendingEventData();
			return;

		} else if (communicateEvent.status == EventStatus.ShownNotification) {

			sendPendingEventData();
			return;

		} else if (communicateEvent.status == EventStatus.ClickedNotification) {

		} else if (communicateEvent.status == EventStatus.GotDeepLink) {

			// Deep links go on to the send choice only once a foreground or background state was
			// seen; otherwise the payload just stays stored.
			if (background || foreground) {
				;
			} else {
				return;
			}

		} else if (communicateEvent.status == EventStatus.PublishInBackground) {
			// does not send data even if connection is established
			sendPendingEventData();
			return;
		}

		// Clicked notifications, accepted deep links and other statuses end here: publish when
		// connected, wait while connecting unless a timeout was seen (the CONNECTED handler
		// flushes later), otherwise use the request path.
		if (connected) {
			sendEventDataWithPublishFallback();
			return;
		}
		if (connecting && !connectionTimeout) {
			return;
		}

		sendPendingEventData();

	}

	public final void onEvent(EventStatus eventStatus) {

		if (eventStatus == EventStatus.FailInstallationReq) {
			if (EventStorage.checkHasData()) {
				EventStorage.markAllClean();
			}

		} else if (eventStatus == EventStatus.FailEventFallbackReq) {
			if (EventStorage.checkHasData()) {
				EventStorage.markAllClean();
			}

		} else if (eventStatus == EventStatus.InstallationSuccessfullySent) {

			if (EventStorage.checkHasData()) {
				EventStorage.purgeSentData();
			}

		} else if (eventStatus == EventStatus.UpdatingInstallation) {

			if (EventStorage.checkHasData()) {
				installationPending = true;
			}

		} else if (eventStatus == EventStatus.SOCKET_TIMEOUT) {

			// Sets connectionTimeout until the next CONNECTED, so later events stop waiting on a
			// connecting state and the FOREGROUND resend is skipped; stored data goes through the
			// request path now.
			connectionTimeout = true;
			connected = false;
			if (EventStorage.checkHasData()) {
				sendPendingEventData();
			}

		} else if (eventStatus == EventStatus.CONNECTION_REFUSED
				|| eventStatus == EventStatus.CONNECTION_ERROR) {

			connectionTimeout = true;
			connected = false;
			if (EventStorage.checkHasData()) {
				sendPendingEventData();
			}

		} else {
			// NeedToSendWithFallbackRequest and every other status
			if (EventStorage.checkHasData()) {
				sendPendingEventData();
			}
		}
	}

	// Sends stored event data in a publish message, tracked by a pending id.
	private void sendEventDataWithPublishFallback() {
		if (EventStorage.checkHasData()) {
			JSONArray sendingArray = getReadyToSendEventData();
			// As in the request path: when nothing is dirty, sent entries are purged instead.
			if (sendingArray == null) {
				EventStorage.purgeSentData();
				return;
			}
			// The id is stored as pending before publishing, so a PublishDelivered event carrying
			// the same id can purge the sent data.
			String id = UUID.randomUUID().toString();
			EventStorage.addPendingId(id);
			AdpPushClient.get().publishClientEvents(id, sendingArray);
		}
	}

	// Sends stored event data without publishing, so no id is needed.
	private void sendPendingEventData() {

		boolean hasData = EventStorage.checkHasData();

		String instId = AdpPushClient.get().getInstallationId();
		// Without an installation id nothing is sent and stored data stays as it is.
		if (instId == null) {
			return;
		}
		if (hasData) {
			JSONArray readyToSend = getReadyToSendEventData();

			if (readyToSend == null) {
				EventStorage.purgeSentData();
				return;
			}

			AdpPushClient.get().sendEventData(

					readyToSend,

					new Callback() {

						@Override
						public void onSuccess(Object result) {
							// Outcomes loop back through onEvent(EventStatus): success purges sent
							// data, failure calls markAllClean.
							EventDispatcher.this.onEvent(EventStatus.InstallationSuccessfullySent);
						}

						@Override
						public void onFailure(Throwable t) {
							EventDispatcher.this.onEvent(EventStatus.FailEventFallbackReq);
						}

					}

			);
		}

	}

	/**
	 * Returns null both for empty storage and for a null or zero-length dirty array; callers treat
	 * null as nothing to send and purge instead.
	 */
	public final JSONArray getReadyToSendEventData() {

		if (EventStorage.checkHasData()) {
			JSONArray data = EventStorage.getDirtyData();
			if (data != null && data.length() != 0) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Removes the id found in the given JSON payload from the list of pending
	 * publish message ids.
	 *
	 * @param body
	 *            JSON payload holding the message id
	 * @return true if ignored
	 */
	public final boolean ignoreRetryPublishEvent(String body) {
		try {
			JSONObject bodyJson = new JSONObject(body);
			// Returns true only when the parsed id was pending and got removed; malformed JSON
			// prints the error and returns false.
			if (EventStorage.removePendingId(bodyJson.optString("id"))) {
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
