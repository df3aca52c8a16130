/*
 * Runs one HTTP request on a background executor and reports its outcome to a DownloadListener on
 * the main thread. A request must first claim a UrlSource through claimUrlSource; only then does
 * start launch a DownloadTask on the source's URL, or on a custom one set with setUrl. The task
 * configures the connection, reads headers and body into a ResponseBuffer and returns it;
 * onPostExecute then either schedules a retry through a Handler or releases the request and calls
 * onSuccess or onError. Callers can block on the outcome with prepareWait before start and
 * waitForResult after, and all requests share one session cookie.
 */
package app.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class DownloadRequest {

    /**
     * Shared by every request: the last stored Set-Cookie pair is sent on later connections unless
     * a request disables cookies. Only touched inside the class-locked storeCookie and
     * applyCookie.
     */
    private static String sessionCookie = null;

    /**
     * Tasks run on the platform's shared AsyncTask thread pool, so several requests can be in
     * flight at once.
     */
    private static Executor executor = defaultExecutor();

    private DownloadListener listener;
    private int priority;
    private URL customUrl;
    private int responseType;
    private UrlSource urlSource;
    private boolean ready;
    /**
     * Created by prepareWait and released by release when the request finishes for good;
     * waitForResult blocks on it.
     */
    private Semaphore waitSemaphore;
    private boolean resume;
    private boolean cancelled;
    private boolean multipart;
    private boolean succeeded;
    private boolean progressEnabled;
    private HashMap<String, String> params;
    private File outputFile;
    private Handler handler;
    /**
     * Delay in milliseconds before a retryable failure is handed back to the source.
     */
    private int retryDelay;
    private int sizeLimit;
    private boolean keepAlive;
    private boolean cookiesDisabled;
    /**
     * Length of the partial output file when resuming; the first progress report starts from it.
     */
    private long resumeBytes;

    private DownloadTask task;

    /**
     * The map is copied, so later putParam and removeParam calls leave the caller's map unchanged;
     * null means no body and a GET.
     */
    public DownloadRequest(int responseType, int priority, HashMap<String, String> params) {
        this.params = (params!=null) ? new HashMap<>(params) : null;
        this.responseType = responseType;
        ready = false;
        outputFile = null;

        this.priority = priority;
        resume = false;

        cancelled = false;
        progressEnabled = true;
        customUrl = null;
        succeeded = false;
        keepAlive = false;

        multipart = false;
        retryDelay = 1000; // 1 Second
        sizeLimit = 0;

        cookiesDisabled = false;
        resumeBytes = 0;
    }

    /**
     * Runs on the main thread, since onPostExecute calls it, so the lazily made Handler posts
     * there. After retryDelay the source may retry this request; if there is no source or it
     * declines, the listener gets error 5 and the request is released.
     */
    private void scheduleTimeout() {
        if (handler == null)
            handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (urlSource == null || ! urlSource.retry(DownloadRequest.this)) {
                    if (listener != null)
                        // 5: request expired
                        listener.onError(DownloadRequest.this, 5, 0, null);
                    release();
                }
            }
        }, retryDelay);
    }

    /**
     * Wakes a thread in waitForResult and gives up the claimed source so claimUrlSource can
     * succeed again. Clearing the semaphore makes a second call harmless; the lock orders it with
     * claimUrlSource.
     */
    private synchronized void release() {
        if (waitSemaphore != null) {
            waitSemaphore.release();
            waitSemaphore = null;
        }
        urlSource = null;
    }

    private static synchronized void storeCookie(HttpURLConnection conn) {
        // Only the part before the first ';' is kept, dropping attributes: e.g. "id=abc; Path=/"
        // stores "id=abc". A response without the header leaves the stored cookie as it was.
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null) {
            int end = cookie.indexOf(";");
            sessionCookie = (end >= 0) ? cookie.substring(0, end) : cookie;
        }
    }

    private static synchronized void applyCookie(HttpURLConnection conn) {
        if (sessionCookie != null)
            conn.setRequestProperty("Cookie", sessionCookie);
    }

    /**
     * Pairs up alternating keys and values, e.g. {"a","1","b",null} gives {a=1}: a pair with a
     * null value is dropped. An odd-length array logs an error and returns null, which the
     * constructor treats as no params.
     */
    public static HashMap<String, String> createParams(String[] parameters) {
        int total = parameters.length;
        if (total%2 != 0) {
            Log.e("BurgosAccesible", "Incorrect number of parameters for JGDMRequest.createParams");
            return null;
        }
        // One slot per pair at load factor 1 means the map never resizes while filling.
        HashMap<String, String> map = new HashMap<>(total/2, 1f);

        for (int i=0; i<total; i+=2)
            if (parameters[i+1] != null)
                map.put(parameters[i], parameters[i+1]);

        return map;
    }

    private void deletePartialFile() {
        if (outputFile != null && outputFile.exists())
            if (!outputFile.delete())
                Log.e("BurgosAccesible", "Can´t delete partially downloaded file "+outputFile);
    }

    private static Executor defaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    private void configureConnection(HttpURLConnection conn) throws IOException {
        // Connect timeout 5 s, read timeout 10 s; a timeout while sending the request is caught by
        // the task as retryable.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setDoInput(true);

        if (!cookiesDisabled)
            // Add cookies from previous session
            applyCookie(conn);

        if (params != null) {
            // Check resume
            if (resume && outputFile != null) {
                resumeBytes = outputFile.length();
                params.put("posicion", Long.toString(resumeBytes));
            }
            else {
                deletePartialFile();
                params.remove("posicion");
            }
        }
        else
            deletePartialFile();

        // Non-empty params make the request a POST carrying them in the body; a resume always adds
        // posicion, so resumed requests are POSTs.
        if (params != null && params.size() > 0) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");

            StringBuilder requestParams = new StringBuilder();

            // Each param becomes one form-data part opened by dividerTop, and dividerBottom closes
            // the body. Values are written as they are, without URL encoding.
            if (multipart) {
                final String BOUNDARY = "--1238238467";
                String dividerTop = "\r\n--"+BOUNDARY+"\r\n";
                String dividerBottom = "\r\n--"+BOUNDARY+"--\r\n";

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);

                for (Map.Entry<String, String> param : params.entrySet()) {
                    requestParams.append(dividerTop);
                    requestParams.append("Content-Disposition: form-data; name=\"");
                    requestParams.append(param.getKey());
                    requestParams.append("\"\r\n\r\n");
                    requestParams.append(param.getValue());
                }
                requestParams.append(dividerBottom);
            }
            else {
                // Keys are appended as they are and only values are encoded, e.g. a=1 and b="x y"
                // give a=1&b=x+y, in HashMap order.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                boolean first = true;

                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (first)
                        first = false;
                    else
                        requestParams.append("&");
                    requestParams.append(param.getKey());
                    requestParams.append("=");
                    requestParams.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }

            // Content-Length counts UTF-8 bytes, not characters, so a non-ASCII value adds more
            // than one per character.
            byte[] postData = requestParams.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            // Getting the output stream connects, so connect and timeout errors can already arise
            // here and reach the task's catch clauses.
            conn.getOutputStream().write(postData);
            conn.getOutputStream().flush();
        }
        else {
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            // Response type 0 is text, anything else binary
            conn.setRequestProperty("Content-Type", (responseType==0) ? "text/plain" : "application/octet-stream");
            conn.setRequestProperty("charset", "utf-8");
        }
    }

    /**
     * Like putParam and hasParam, this needs a request built with a non-null params map.
     */
    public void removeParam(String key) {
        params.remove(key);
    }

    /**
     * Does nothing until a UrlSource is claimed. Each call makes a fresh task, and succeeded is
     * cleared first so waitForResult can't see an earlier attempt's result.
     */
    public void start() {
        succeeded = false;
        if (urlSource == null)
            return;

        task = new DownloadTask();
        task.executeOnExecutor(executor, (customUrl == null) ? urlSource.getUrl(responseType) : customUrl);
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setCookiesDisabled(boolean cookiesDisabled) {
        this.cookiesDisabled = cookiesDisabled;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setUrl(URL url) {
        this.customUrl = url;
    }

    /**
     * Call before start: the semaphore must exist before the task can release it. Without a
     * claimed source none is made and waitForResult returns at once.
     */
    public void prepareWait() {
        if (urlSource != null)
            waitSemaphore = new Semaphore(0);
    }

    /**
     * The field is read into a local because release sets it to null. Since release runs on the
     * main thread, calling this there would block the thread that must wake it. An interrupt is
     * logged and the current succeeded value returned.
     */
    public boolean waitForResult() {
        Semaphore semaphore = waitSemaphore;
        if (semaphore != null)
            try {
                semaphore.acquire();
            }
            catch (InterruptedException ie) {
                Log.e("BurgosAccesible", "Thread interrupted waiting for sent");
            }
        return succeeded;
    }

    public boolean isProgressEnabled() {
        return progressEnabled;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * A lower number is stricter: e.g. priority 2 meets 3 and 2 but not 1.
     */
    public boolean meetsPriority(int priority, boolean roaming) {
        // The roaming flag has no effect on the result.
        return this.priority <= priority;
    }

    /**
     * If no task is running the request is released and the listener told directly; otherwise the
     * task's cancelled callback does both.
     */
    public void cancel() {
        cancelled = true;
        // Removing all handler callbacks stops a pending retry from firing after cancellation.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (task != null)
            task.cancel(true);
        else {
            release();
            if (listener != null)
                listener.onCancelled(this);
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    /**
     * Only one source may own the request at a time: false while another holds it, until release
     * clears it.
     */
    public synchronized boolean claimUrlSource(UrlSource urlSource) {
        if (this.urlSource != null)
            return false;
        this.urlSource = urlSource;
        return true;
    }

    // Error types: 0 none, 1 internal, 2 other, 3 status, 4 failed, 5 expired, 6 disk
    private class DownloadTask extends AsyncTask<URL, Float, ResponseBuffer> {

        /**
         * Error type from the list above; set in the background and read by onPostExecute after
         * the task ends.
         */
        private int errorType;
        /**
         * Set for connect, timeout and read failures; onPostExecute then schedules a retry instead
         * of reporting an error, and errorType stays 0.
         */
        private boolean retryable;

        public DownloadTask() {
        }

        @Override
        protected ResponseBuffer doInBackground(URL... params) {
            HttpURLConnection conn;
            boolean reportProgress;

            // Asked once per attempt, before any network work.
            reportProgress = (listener != null) && listener.wantsProgress(DownloadRequest.this);

            errorType = 0;
            retryable = false;
            if (isCancelled())
                return null;

            try {
                conn = (HttpURLConnection) params[0].openConnection();
            }
            catch (IOException ioe) {
                Log.e("BurgosAccesible", "Error preparing URL Connection");
                errorType = 2;
                return null;
            }

            try {
                // ProtocolException, thrown for an invalid request method, is an IOException, so
                // its clause and the connect/timeout clause must stay ahead of the general one.
                configureConnection(conn);
            }
            catch (ProtocolException pe) {
                Log.e("BurgosAccesible", "Incorrect protocol for URL Connection");
                errorType = 1;
                conn.disconnect();
                return null;
            }
            catch (ConnectException | SocketTimeoutException ce) {
                Log.e("BurgosAccesible", "Connect Exception: "+ce.getMessage());
                retryable = true;
                conn.disconnect();
                return null;
            }
            catch (Exception e) {
                Log.e("BurgosAccesible", "Error preparing URL Connection");
                errorType = 2;
                conn.disconnect();
                return null;
            }

            // Made before connecting so a cancel during the header read still has a buffer to hand
            // to onCancelled.
            ResponseBuffer response = new ResponseBuffer(responseType, outputFile);
            try {
                if (isCancelled())
                    return null;

                // Launch Request
                conn.connect();

                if (!cookiesDisabled)
                    // Store cookies for next session
                    storeCookie(conn);

                // Read Header
                response.readResponseHeaders(conn);

                // Returning the buffer instead of null lets onCancelled abort it, which deletes
                // any binary file.
                if (isCancelled()) {
                    conn.disconnect();
                    return response;
                }

                // Status 400 or above skips the body and ends as error 3, with the status as code.
                if (response.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    int size = response.getTotalBytes();
                    long nextProgress = 0;
                    if (reportProgress) {
                        nextProgress = System.currentTimeMillis() + 200;
                        // The first report counts bytes already on disk from a resume, e.g. 3000
                        // of 12000 gives 0.25; later reports come at most every 200 ms.
                        publishProgress(new Float[]{ (size > 0) ? ((float)resumeBytes/(float)size) : 0 });
                    }

                    // The buffer follows the expected length but stays between 64 and 8192 bytes:
                    // unknown length gives 64, 1 MB gives 8192.
                    size = Math.max(size, 64);
                    if (size > 8192)
                        size = 8192;

                    byte[] buffer = new byte[size];
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    int count;
                    boolean writeFailed = false;

                    // Read response
                    try {
                        while ((count = in.read(buffer)) != -1) {
                            if (isCancelled()) {
                                in.close();
                                conn.disconnect();
                                return response;
                            }
                            // A disk write failure ends the read as error 6 and isn't retried.
                            if (!response.writeChunk(buffer, count)) {
                                Log.e("BurgosAccesible", "Error writing response to disk");
                                errorType = 6;
                                writeFailed = true;
                                break;
                            }
                            if (reportProgress) {
                                if (nextProgress <= System.currentTimeMillis()) {
                                    publishProgress(response.getProgress());
                                    nextProgress = System.currentTimeMillis() + 200;
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        // Marking the response incomplete keeps a partial binary file from being
                        // deleted by a non-forced cleanup, so a retry can resume it.
                        retryable = true;
                        response.setIncomplete(true);
                        Log.e("BurgosAccesible", "Error reading Response from Network: " + ioe.getMessage());
                    }
                    in.close();
                    conn.disconnect();

                    // A write failure aborts, deleting a binary file; a read failure only closes
                    // the stream so the partial file stays. Both return null, so an error reaches
                    // onError with code 0 and no params.
                    if (writeFailed || retryable) {
                        if (writeFailed)
                            response.abort();
                        else
                            response.closeStream();
                        return null;
                    }

                    response.parseResponse();

                    if (reportProgress)
                        publishProgress(new Float[] { 1f });

                    // A body that parsed but reports failure is error 4, whose code comes from the
                    // response's error code.
                    if (!response.isSuccess())
                        errorType = 4;
                }
                else {
                    // Error status code
                    errorType = 3;
                    // The buffer is returned so onPostExecute can report its status code.
                    return response;
                }
            }
            catch (IOException ioe) {
                Log.e("BurgosAccesible", "Error Downloading Request: " + ioe.getMessage());
                // Failures while connecting, reading headers or opening the body stream are all
                // treated as retryable.
                retryable = true;
                return null;
            }

            return response;
        }

        @Override
        protected void onCancelled(ResponseBuffer response) {
            if (response != null)
                response.abort();
            task = null;
            succeeded = false;
            release();
            if (listener != null)
                listener.onCancelled(DownloadRequest.this);
        }

        @Override
        protected void onPostExecute(ResponseBuffer response) {
            // Routing a cancelled task here keeps it from ever reporting success or an error.
            if (isCancelled()) {
                onCancelled(response);
                return;
            }

            task = null;
            // A retryable failure keeps the source claimed and any waiter blocked; the listener
            // hears nothing until the retry is declined in scheduleTimeout.
            if (retryable)
                scheduleTimeout();
            else {
                succeeded = (errorType == 0);
                release();
                if (listener != null)
                    if (succeeded)
                        listener.onSuccess(DownloadRequest.this, response);
                    else {
                        // E.g. error 3 with status 404 gives code 404; error 4 gives the server's
                        // error code; every other type gives 0.
                        int code = (errorType == 4) ? response.getErrorCode() :
                                   (errorType == 3) ? response.getStatusCode() : 0;
                        listener.onError(DownloadRequest.this, errorType, code,
                                         (response != null) ? response.getParams() : null);
                    }
            }
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // Runs on the main thread with the single value each publishProgress call passes.
            if (listener != null)
                listener.onProgress(DownloadRequest.this, progress[0]);
        }

    }
}
