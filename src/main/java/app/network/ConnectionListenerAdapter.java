package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import app.download.Download;

import java.util.Set;

/**
 * No-op base class so a subclass overrides only the callbacks it needs.
 */
public abstract class ConnectionListenerAdapter implements ConnectionListener {

	@Override
	public void onConnectionAdded(ServerManager connection) {}

	@Override
	public void onConnectionRemoved(ServerManager connection) {}

	@Override
	public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems) {}

	@Override
	public void onConnectionStarted(ServerManager connection) {}

	@Override
	public void onLevelChanged(ServerManager connection, int guideId) {}

	@Override
	public void onConnectionStopped(ServerManager connection) {}

	@Override
	public void onRatioChanged(ServerManager connection, float progress) {}

	@Override
	public void onInitialized(ServerManager connection, int status) {}

	@Override
	public void onResultReceived(ServerManager connection, Download download, DownloadItem result) {}

	@Override
	public void onMessage(ServerManager connection, String message) {}

	@Override
	public void onEventReceived(ServerManager connection, EventData result) {}

	@Override
	public void onOptionChanged(ServerManager connection, int result, QueryParams params) {}

	@Override
	public void onResponse(ServerManager connection, Download download, int errorType) {}

	@Override
	public void onSizeChanged(ServerManager connection, int kind, int size) {}

	@Override
	public boolean onInterceptEvent(ServerManager connection, Download download) {
		// Never intercepts by default, so events pass on to later listeners.
		return false;
	}

}
