package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import x1.Download;

import java.util.Set;

/**
 * Callbacks fired by ConnectionManager for each connection. Listeners registered for one
 * connection receive only that connection's events, apart from removal and message events.
 */
public interface ConnectionListener {

	public void onConnectionAdded(StatusResult connection);

	public void onConnectionRemoved(StatusResult connection);

	public void onDataChanged(StatusResult connection, int position, Set<Object> events);

	public void onConnectionStarted(StatusResult connection);

	public void onLevelChanged(StatusResult connection, int optionId);

	public void onConnectionStopped(StatusResult connection);

	public void onRatioChanged(StatusResult connection, float ratio);

	public void onInitialized(StatusResult connection, int optionId);

	public void onResultReceived(StatusResult connection, Download download, DownloadItem item);

	public void onMessage(StatusResult connection, String message);

	public void onEventReceived(StatusResult connection, EventData eventData);

	public void onOptionChanged(StatusResult connection, int optionId, QueryParams queryParams);

	public void onResponse(StatusResult connection, Download download, int streamId);

	public void onSizeChanged(StatusResult connection, int width, int height);

	/**
	 * Return true to consume the event; dispatch then skips the remaining listeners.
	 */
	public boolean onInterceptEvent(StatusResult connection, Download download);

}
