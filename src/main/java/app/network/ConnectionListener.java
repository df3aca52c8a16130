package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import app.download.Download;

import java.util.Set;

/**
 * Callbacks fired by ConnectionManager for each connection. Listeners registered for one
 * connection receive only that connection's events, apart from removal and message events.
 */
public interface ConnectionListener {

	public void onConnectionAdded(ServerManager connection);

	public void onConnectionRemoved(ServerManager connection);

	public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems);

	public void onConnectionStarted(ServerManager connection);

	public void onLevelChanged(ServerManager connection, int guideId);

	public void onConnectionStopped(ServerManager connection);

	public void onRatioChanged(ServerManager connection, float progress);

	public void onInitialized(ServerManager connection, int status);

	public void onResultReceived(ServerManager connection, Download download, DownloadItem item);

	public void onMessage(ServerManager connection, String message);

	public void onEventReceived(ServerManager connection, EventData eventData);

	public void onOptionChanged(ServerManager connection, int result, QueryParams params);

	public void onResponse(ServerManager connection, Download download, int errorType);

	public void onSizeChanged(ServerManager connection, int kind, int size);

	/**
	 * Return true to consume the event; dispatch then skips the remaining listeners.
	 */
	public boolean onInterceptEvent(ServerManager connection, Download download);

}
