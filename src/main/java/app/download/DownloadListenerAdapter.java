/*
 * Empty defaults for the optional callbacks, with progress turned off, so subclasses need only
 * implement onSuccess and onError.
 */
package app.download;

public abstract class DownloadListenerAdapter implements DownloadListener {

    @Override
    public void onProgress(DownloadRequest request, float progress) { }

    @Override
    public void onCancelled(DownloadRequest request) { }

    @Override
    public boolean wantsProgress(DownloadRequest request) { return false; }
}
