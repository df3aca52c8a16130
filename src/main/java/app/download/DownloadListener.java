/*
 * Callbacks a DownloadRequest makes as a download progresses, succeeds, fails or is cancelled;
 * wantsProgress decides whether progress is reported at all.
 */
package app.download;

import app.text.QueryParams;

public interface DownloadListener {
    void onProgress(DownloadRequest request, float progress);
    void onSuccess(DownloadRequest request, ResponseBuffer response);
    void onError(DownloadRequest request, int error, int code, QueryParams params);
    void onCancelled(DownloadRequest request);
    boolean wantsProgress(DownloadRequest request);
}
