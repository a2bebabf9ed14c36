/*
 * Statuses posted as events; EventDispatcher switches on them alone and as the status inside a
 * CommunicateEvent.
 */
package com.lorredex.push;

enum EventStatus {
	UpdatingInstallation, 
	
	GotDeepLink, 
	
	NotConnectedToPushTrackEvent, 
	
	PublishDelivered, 
	
	DismissedNotification, 
	ClickedNotification, 
	InstallationSuccessfullySent, 
	
	NeedToSendWithFallbackRequest, 
	FailInstallationReq, 
	FailEventFallbackReq, 
	
	ShownNotification,
	PublishInBackground, 
	
	SOCKET_TIMEOUT,
	CONNECTION_REFUSED,
	CONNECTION_ERROR
}
