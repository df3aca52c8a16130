/*
 * Gives every ConnectionListener callback an empty body, so a subclass overrides only the events
 * it needs before being registered with ConnectionManager.addListener.
 */
package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import app.download.Download;

import java.util.Set;

/**
 * Declared abstract though it has no abstract members, so it must be subclassed before use;
 * parameter names differ from the interface's, which Java ignores when matching overrides.
 */
public abstract class ConnectionListenerAdapter implements ConnectionListener {

	@Override
	public void onActiveConfirmed(ServerManager connection) {}

	@Override
	public void onConnectionActivated(ServerManager connection) {}

	@Override
	public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems) {}

	@Override
	public void onAppVersionChanged(ServerManager connection) {}

	@Override
	public void onGuideRemoved(ServerManager connection, int guideId) {}

	@Override
	public void onBestConnectionLost(ServerManager connection) {}

	@Override
	public void onRatioChanged(ServerManager connection, float progress) {}

	@Override
	public void onStatusChanged(ServerManager connection, int status) {}

	@Override
	public void onDownloadFinished(ServerManager connection, Download download, DownloadItem result) {}

	@Override
	public void onTextsChanged(ServerManager connection, String language) {}

	@Override
	public void onAccountChanged(ServerManager connection, EventData result) {}

	@Override
	public void onRedeemResult(ServerManager connection, int result, QueryParams params) {}

	@Override
	public void onDownloadError(ServerManager connection, Download download, int errorType) {}

	@Override
	public void onDiskError(ServerManager connection, int kind, int size) {}

	@Override
	public boolean onNetworkChoiceNeeded(ServerManager connection, Download download) {
		// Returning false leaves the decision to later listeners, because the dispatcher stops
		// only at the first true answer.
		return false;
	}

}
