package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import x1.Download;

import java.util.Set;

/**
 * No-op base class so a subclass overrides only the callbacks it needs.
 */
public abstract class ConnectionListenerAdapter implements ConnectionListener {

	@Override
	public void onConnectionAdded(StatusResult connection) {}

	@Override
	public void onConnectionRemoved(StatusResult connection) {}

	@Override
	public void onDataChanged(StatusResult connection, int viewCount, Set<Object> affectedItems) {}

	@Override
	public void onConnectionStarted(StatusResult connection) {}

	@Override
	public void onLevelChanged(StatusResult connection, int proposal) {}

	@Override
	public void onConnectionStopped(StatusResult connection) {}

	@Override
	public void onRatioChanged(StatusResult connection, float percent) {}

	@Override
	public void onInitialized(StatusResult connection, int index) {}

	@Override
	public void onResultReceived(StatusResult connection, Download download, DownloadItem result) {}

	@Override
	public void onMessage(StatusResult connection, String message) {}

	@Override
	public void onEventReceived(StatusResult connection, EventData result) {}

	@Override
	public void onOptionChanged(StatusResult connection, int optionId, QueryParams data) {}

	@Override
	public void onResponse(StatusResult connection, Download download, int count) {}

	@Override
	public void onSizeChanged(StatusResult connection, int width, int height) {}

	@Override
	public boolean onInterceptEvent(StatusResult connection, Download download) {
		// Never intercepts by default, so events pass on to later listeners.
		return false;
	}

}
