/*
 * Runs DownloadRequest through UrlSource against a canned HttpURLConnection: a custom
 * URLStreamHandler hands each request an Answer with a fixed status, headers and body, and the
 * Answer keeps the posted form. The Outcome listener records success or the error type and code,
 * and run sends the request, then polls the main looper until a callback arrives. Requests built
 * with type 0 expect an XML answer whose root value marks success and whose param elements become
 * the answer's params. Type 1 writes the body to a file or keeps it in memory, and takes failures
 * from response headers. A request's class is held against the source's limit before it goes out.
 */
package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.text.QueryParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r1.ResourceLoader;
import r1.SchemaEntry;

/**
 * Server answers as DownloadRequest hands them on: XML text answers and binary downloads, with the
 * error type and code each failure reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One canned HTTP answer; the request body sent is kept. */
    static class Answer extends HttpURLConnection {
        final int status;
        final HashMap<String, String> headers = new HashMap<>();
        final byte[] body;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        /**
         * Headers come as name, value pairs. Names must be lower case, because getHeaderField
         * lowercases the name it is asked for. content-length is always set to the body's byte
         * count.
         */
        Answer(int status, String body, String... headers) {
            // No URL is passed, since the handler returns this object directly.
            super(null);
            this.status = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < headers.length; i += 2)
                this.headers.put(headers[i], headers[i + 1]);
            this.headers.put("content-length", String.valueOf(this.body.length));
        }

        @Override public int getResponseCode() { return status; }
        @Override public String getHeaderField(String name) { return headers.get(name.toLowerCase()); }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        @Override public OutputStream getOutputStream() { return sent; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    /** What the listener was told. */
    static class Outcome extends DownloadListenerAdapter {
        ResponseBuffer response;
        /**
         * -1 means no error was reported. done is set by either callback, so run knows when to
         * stop waiting.
         */
        int error = -1;
        int code;
        QueryParams params;
        boolean done;

        @Override public void onSuccess(DownloadRequest request, ResponseBuffer response) { this.response = response; done = true; }
        @Override public void onError(DownloadRequest request, int error, int code, QueryParams params) {
            this.error = error; this.code = code; this.params = params; done = true;
        }
    }

    private Outcome run(DownloadRequest request, final Answer answer) throws Exception {
        HashMap<String, SchemaEntry> server = new HashMap<>();
        server.put("host", new SchemaEntry("127.0.0.1"));
        UrlSource source = new UrlSource(new ResourceLoader(server));
        // A limit of 3 lets the class-1 requests in these tests go out at once; the last test
        // shows a request that waits.
        source.setLimit(3, false);
        request.setUrl(new URL(null, "test://server/api", new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) { return answer; }
        }));
        Outcome outcome = new Outcome();
        request.setListener(outcome);
        assertTrue(source.send(request));
        // Polls up to 500 rounds of 10 ms, idling the main looper so that the listener callbacks
        // posted to it run.
        for (int i = 0; i < 500 && !outcome.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", outcome.done);
        return outcome;
    }

    private static DownloadRequest text(String... params) {
        // These are type 0 and class 1 requests; createParams takes name, value pairs.
        return new DownloadRequest(0, 1, DownloadRequest.createParams(params));
    }

    @Test
    public void textAnswerGivesItsParamsAndThePostedForm() throws Exception {
        Answer answer = new Answer(200, "<respuesta value=\"1\"><param id=\"versionData\" value=\"12\"/>"
                + "<other id=\"x\" value=\"y\"/><param id=\"codDescarga\" value=\"a b\"/></respuesta>");
        Outcome outcome = run(text("tipo", "checkServerData", "id", "0"), answer);

        assertEquals(-1, outcome.error);
        // The param id versionData is found as versiondata, so the name lookup does not depend on
        // case. Only param elements count, which is why the other element's x is absent.
        assertEquals(12, outcome.response.getInt("versiondata", 0));
        assertEquals("a b", outcome.response.getString("codDescarga", null));
        assertFalse(outcome.response.getParams().containsKey("x"));
        String form = answer.sent.toString("UTF-8");
        // The params are sent as the body of a POSTed form.
        assertTrue(form, form.contains("tipo=checkServerData"));
        assertEquals("POST", answer.getRequestMethod());
    }

    @Test
    public void textFailureReportsTheServerCodeOrMinusOne() throws Exception {
        Outcome coded = run(text("tipo", "loginUser"),
                new Answer(200, "<respuesta value=\"0\"><param id=\"cod\" value=\"14\"/></respuesta>"));
        // A root value of 0 is a failure of type 4. Its code is the cod param, 14, and the
        // answer's params are still passed on.
        assertEquals(4, coded.error);
        assertEquals(14, coded.code);
        assertEquals("14", coded.params.getString("cod"));

        Outcome bare = run(text("tipo", "loginUser"), new Answer(200, "<respuesta value=\"0\"/>"));
        assertEquals(4, bare.error);
        // Without a cod param the code falls back to -1.
        assertEquals(-1, bare.code);
    }

    @Test
    public void httpErrorReportsTheStatus() throws Exception {
        Outcome outcome = run(text("tipo", "getApp"), new Answer(409, "busy"));
        // A non-200 status gives type 3, with the status itself as the code.
        assertEquals(3, outcome.error);
        assertEquals(409, outcome.code);
    }

    @Test
    public void malformedTextAnswerIsAFailure() throws Exception {
        Outcome outcome = run(text("tipo", "getApp"), new Answer(200, "<html>oops</html>"));
        // Text that is not the expected XML answer also fails with type 4.
        assertEquals(4, outcome.error);
    }

    @Test
    public void binaryAnswerResumesTheFileFromTheServersOffset() throws Exception {
        File file = folder.newFile("data.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("0123".getBytes(StandardCharsets.UTF_8));
        }
        DownloadRequest request = new DownloadRequest(1, 1, DownloadRequest.createParams(new String[]{"tipo", "downloadData", "codDescarga", "7"}));
        request.setOutputFile(file);
        request.setResume(true);
        // The file already holds 4 bytes and the form carries posicion=4. The server says its
        // 6-byte body starts at offset 4, so appending it gives "0123456789" and progress reaches
        // 1.
        Answer answer = new Answer(200, "456789", "cr-response-offset", "4", "cr-response-size", "6");
        Outcome outcome = run(request, answer);

        assertEquals(-1, outcome.error);
        outcome.response.setIncomplete(true);
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1f, outcome.response.getProgress(), 0f);
        assertTrue(answer.sent.toString("UTF-8").contains("posicion=4"));
    }

    @Test
    public void binaryErrorHeadersFailWithoutTouchingTheFile() throws Exception {
        File file = folder.newFile("news.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("01".getBytes(StandardCharsets.UTF_8));
        }
        DownloadRequest coded = new DownloadRequest(1, 1, DownloadRequest.createParams(new String[]{"tipo", "downloadNews"}));
        coded.setOutputFile(file);
        coded.setResume(true);
        // cr-response-error gives type 4, with the header's value 3 as the code.
        Outcome error = run(coded, new Answer(200, "expired download", "cr-response-error", "3"));
        assertEquals(4, error.error);
        assertEquals(3, error.code);

        DownloadRequest invalid = new DownloadRequest(1, 1, DownloadRequest.createParams(new String[]{"tipo", "downloadNews"}));
        invalid.setOutputFile(file);
        invalid.setResume(true);
        // cr-response-valid 0 gives type 4 with no code, so the code is -1.
        Outcome notValid = run(invalid, new Answer(200, "", "cr-response-valid", "0"));
        assertEquals(4, notValid.error);
        assertEquals(-1, notValid.code);

        // Neither failure wrote to the file, which still holds its two bytes.
        assertEquals("01", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void binaryAnswerWithoutFileStaysInMemory() throws Exception {
        // With no output file the body is kept in the response and read back with getBody.
        Outcome outcome = run(new DownloadRequest(1, 1, null), new Answer(200, "tile"));
        assertEquals("tile", new String(outcome.response.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void requestWaitsForAConnectionItsClassAllows() throws Exception {
        HashMap<String, SchemaEntry> server = new HashMap<>();
        server.put("host", new SchemaEntry("127.0.0.1"));
        UrlSource source = new UrlSource(new ResourceLoader(server));
        final int[] states = {-1};
        source.setStateListener(new UrlSourceListener() {
            @Override public void onStateChanged(UrlSource sender, int state) { states[0] = state; }
        });
        final Answer answer = new Answer(200, "<respuesta value=\"1\"/>");
        // Class 3 is above the limit of 2 set below, so the request is accepted but held.
        DownloadRequest request = new DownloadRequest(0, 3, DownloadRequest.createParams(new String[]{"tipo", "downloadData"}));
        request.setUrl(new URL(null, "test://server/api", new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) { return answer; }
        }));
        Outcome outcome = new Outcome();
        request.setListener(outcome);

        source.setLimit(2, false);
        // Setting a limit reports a state to the listener: 1 here, and 0 once the limit is set to
        // 0.
        assertEquals(1, states[0]);
        assertTrue(source.send(request));
        // Sending the same request again while it waits is refused.
        assertFalse(source.send(request));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(outcome.done);

        // Raising the limit to 3 lets the held request go out without another send.
        source.setLimit(3, false);
        for (int i = 0; i < 500 && !outcome.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(outcome.done);
        assertEquals(-1, outcome.error);
        source.setLimit(0, false);
        assertEquals(0, states[0]);
    }
}
