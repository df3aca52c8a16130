/*
 * Collects one HTTP response for DownloadRequest: readResponseHeaders reads the status and length
 * and opens the output, writeChunk appends body bytes, and parseResponse turns them into a result.
 * They must be called in that order, since the later two use the stream the first opens. Mode 0
 * buffers text and parses it as XML with a respuesta root whose param children fill a QueryParams;
 * mode 1 is binary, kept in memory or appended to a file. abort deletes a binary file; a
 * non-forced cleanup spares it when the download was marked incomplete.
 */
package app.download;

import android.util.Log;
import android.util.Xml;

import app.cache.ImageCache;
import app.text.QueryParams;
import app.text.XmlAttributeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseBuffer {

    private byte[] body;
    private int statusCode;
    private int totalBytes;
    private int bytesReceived;
    private int errorCode;
    private OutputStream output;
    private boolean success;
    private boolean incomplete;
    private int mode;
    private File file;
    private QueryParams params;

    /**
     * Status and error code stay -1 until the headers are read.
     */
    ResponseBuffer(int mode, File file) {
        this.mode=mode;
        this.file=file;
        statusCode = -1;
        errorCode = -1;
        success = false;
        incomplete = false;
        body = null;
        params = null;
    }

    /**
     * Text mode never deletes the file; binary mode deletes it when forced or when the download
     * wasn't left incomplete.
     */
    private void cleanup(boolean force) {
        // Mode 1 is binary
        if (file != null)
            if (mode==1 && (force || !incomplete) && file.exists())
                if (!file.delete())
                    Log.e("BurgosAccesible", "Can´t delete binary file "+file);
        body = null;
        params = null;
    }

    /**
     * Counting comes before writing, and totalBytes grows to match when more arrives than
     * announced, so progress stays at most 1 while totalBytes is positive. A failed write returns
     * false instead of throwing.
     */
    boolean writeChunk(byte[] buffer, int count) {
        bytesReceived += count;
        if (bytesReceived > totalBytes)
            totalBytes = bytesReceived;
        try {
            output.write(buffer, 0, count);
            return true;
        }
        catch (IOException ioe) {
            return false;
        }
    }

    public void abort() {
        closeStream();
        cleanup(true);
    }

    public void closeStream() {
        if (output != null) {
            try {
                output.close();
            }
            catch (IOException ioe) {
                Log.e("BurgosAccesible", "Can´t close response stream");
            }
            output = null;
        }
    }

    int getTotalBytes() {
        return totalBytes;
    }

    int getErrorCode() {
        return errorCode;
    }

    @Override
    protected void finalize() throws Throwable {
        // Applies the same non-forced rule when the buffer is finalized.
        cleanup(false);
        super.finalize();
    }

    public String getString(String param, String defval) {
        // These typed lookups return defval whenever no params were parsed, as for binary or error
        // responses.
        return (params != null) ? params.getStringOrDefault(param, defval) : defval;
    }

    public boolean getBoolean(String param, boolean defval) {
        return (params != null) ? params.getBoolean(param, defval) : defval;
    }

    public double getDouble(String param, double defval) {
        return (params != null) ? params.getDouble(param, defval) : defval;
    }

    public float getFloat(String param, float defval) {
        return (params != null) ? params.getFloat(param, defval) : defval;
    }

    public int getInt(String param, int defval) {
        return (params != null) ? params.getInt(param, defval) : defval;
    }

    public long getLong(String param, long defval) {
        return (params != null) ? params.getLong(param, defval) : defval;
    }

    public QueryParams getParams() {
        return params;
    }

    byte[] getBody() {
        return body;
    }

    int getStatusCode() {
        return statusCode;
    }

    boolean isSuccess() {
        return success;
    }

    void parseResponse() {
        // Mode 0 is text
        if (mode == 0) {
            try {
                // The whole body is decoded as UTF-8 before parsing.
                String body = ((ByteArrayOutputStream) output).toString("UTF-8");

                XmlPullParser parser = Xml.newPullParser();
                XmlAttributeReader atreader = new XmlAttributeReader(parser);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(body));

                parser.nextTag();
                // The root must be respuesta, or the parser throws and success becomes false; its
                // value attribute gives success, false when absent.
                parser.require(XmlPullParser.START_TAG, null, "respuesta");
                success = atreader.getBooleanAttribute("value", false);

                params = new QueryParams();
                int eventType;
                String name, id;
                // Each param child with both id and value is stored under the lower-cased id, e.g.
                // id="Cod" value="7" stores cod=7; other children are ignored.
                while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                    if (eventType == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if (name.equals("param")) {
                            id = atreader.getAttributeOrDefault("id", null);
                            if (id != null) {
                                body = atreader.getAttributeOrDefault("value", null);
                                if (body != null) {
                                    params.put(id.toLowerCase(), body);
                                }
                            }
                        }
                        atreader.skipCurrent();
                    }
                }

                // A failed response takes its error code from the cod param, -1 when absent;
                // success gives 0.
                errorCode = (success) ? 0 : getInt("cod", -1);

            } catch (UnsupportedEncodingException ueex) {
                success = false;
                Log.e("BurgosAccesible", "Can´t read response ByteArray");
            } catch (XmlPullParserException pex) {
                success = false;
                Log.e("BurgosAccesible", "Can´t parse text response");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        else {
            // A file-backed response needs nothing here, its bytes are already on disk. If copying
            // into memory runs out, body stays null and the image cache is asked to free twice the
            // buffered size.
            if (file == null) {
                // Binary in memory
                try {
                    body = ((ByteArrayOutputStream) output).toByteArray();
                } catch (OutOfMemoryError ome) {
                    ImageCache.getInstance().freeMemory(((ByteArrayOutputStream) output).size()*2);
                }
            }
        }

        // Closing releases a file output; the text or byte copy has already been taken.
        closeStream();
    }

    void readResponseHeaders(HttpURLConnection conn) throws IOException {
        statusCode = conn.getResponseCode();
        bytesReceived = 0;

        success = (statusCode < HttpURLConnection.HTTP_BAD_REQUEST);
        // Status 400 and above leaves no output stream, so the body must not be read.
        if (!success)
            return;

        totalBytes = conn.getContentLength();

        // Binary results come from custom headers: a non-zero cr-response-error fails with that
        // code, cr-response-valid 0 fails with -1. Offset and size describe a resume, e.g. offset
        // 3000 and size 9000 give totalBytes 12000 with 3000 already counted.
        if (mode == 1) {
            errorCode = conn.getHeaderFieldInt("cr-response-error", 0);
            if (errorCode == 0) {
                success = (conn.getHeaderFieldInt("cr-response-valid", 1) != 0);
                if (!success)
                    errorCode = -1;
            }
            else
                success = false;

            bytesReceived = conn.getHeaderFieldInt("cr-response-offset", bytesReceived);
            totalBytes = bytesReceived + conn.getHeaderFieldInt("cr-response-size", totalBytes);
        }

        // An unknown length of -1 becomes 0, a valid capacity for the byte buffer below.
        if (totalBytes < 0)
            totalBytes = 0;

        // Open output stream
        if (mode==0 || file == null)
            output = new ByteArrayOutputStream(totalBytes);
        else if (success)
            output = new FileOutputStream(file, true);
        else
            // The body of a binary error is read and dropped; it never reaches the file.
            output = new ByteArrayOutputStream();
    }

    public float getProgress() {
        // E.g. 6000 of 12000 bytes gives 0.5.
        return (float) bytesReceived / (float) totalBytes;
    }

    void discard() {
        cleanup(false);
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }
}
