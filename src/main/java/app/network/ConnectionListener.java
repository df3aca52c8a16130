/*
 * Declares the events a server connection can report: activation, data, version, status and
 * progress changes, removed guides, finished or failed downloads, disk errors, text, account and
 * redeem updates. Every callback names the ServerManager it concerns.
 */
package app.network;

import app.download.DownloadItem;

import e2.EventData;

import app.text.QueryParams;

import app.download.Download;

import java.util.Set;

/**
 * Callbacks fired by ConnectionManager for each connection. Listeners registered for one
 * connection receive only that connection's events, apart from activation and text events.
 */
public interface ConnectionListener {

	public void onActiveConfirmed(ServerManager connection);

	public void onConnectionActivated(ServerManager connection);

	public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems);

	public void onAppVersionChanged(ServerManager connection);

	public void onGuideRemoved(ServerManager connection, int guideId);

	public void onBestConnectionLost(ServerManager connection);

	public void onRatioChanged(ServerManager connection, float progress);

	public void onStatusChanged(ServerManager connection, int status);

	public void onDownloadFinished(ServerManager connection, Download download, DownloadItem item);

	public void onTextsChanged(ServerManager connection, String language);

	public void onAccountChanged(ServerManager connection, EventData eventData);

	public void onRedeemResult(ServerManager connection, int result, QueryParams params);

	public void onDownloadError(ServerManager connection, Download download, int errorType);

	public void onDiskError(ServerManager connection, int kind, int size);

	/**
	 * The only callback that returns a value; when it is dispatched, a true answer from any
	 * matching listener makes the whole call return true.
	 */
	public boolean onNetworkChoiceNeeded(ServerManager connection, Download download);

}
