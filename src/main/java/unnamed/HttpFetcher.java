/*
 * Fetches one URL over HTTP on its own thread, retrying until a usable response arrives or the
 * retry limit is reached, and leaves the bytes and a status for the caller to poll. Callers set
 * method and may raise the retry limit before starting the thread. In mode 0 the request is
 * rewritten to go through a gateway host with the real host in a header; other modes open the URL
 * directly. method chooses the request verb and headers, and decides how a 302 reply is handled.
 * status stays 0 while running, then becomes 1 with a response or 2 without one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread {
    /**
     * 0 sends the request through the gateway host; any other value opens the URL as given.
     */
    private byte mode;
    /**
     * Set only when run finishes, so 0 means the fetch is still running or has not started.
     */
    private byte status = 0;
    private byte[] response = null;
    private byte[] requestBody;
    private String url;
    /**
     * Defaults to 2 attempts; each pass of the loop in run counts as one.
     */
    private byte retryLimit;
    private byte attempts;
    /**
     * A body containing this text is discarded, so the loop tries again.
     */
    private String marker;
    private HttpConnection connection;
    private boolean checkMarker;
    /**
     * -1 by default, which adds no extra headers. run sets it to 3 after a 302 in methods 0 and 4.
     */
    public byte method;

    /**
     * Marker checking starts on, with two attempts allowed.
     */
    private HttpFetcher(String url, byte[] requestBody, byte mode, String marker) {
        super();
        this.connection = null;
        this.checkMarker = true;
        this.method = -1;
        this.retryLimit = 2;
        this.status = 0;
        this.url = url;
        this.mode = mode;
        this.requestBody = requestBody;
        this.marker = marker;
    }

    /**
     * A plain GET-style fetch with no body, through the gateway, using the default marker.
     */
    public HttpFetcher(String url) {
        this(url, null, ((byte)0), "onenterforward");
    }

    public HttpFetcher(String url, byte[] body, byte mode) {
        this(url, body, mode, "onenterforward");
    }

    public final byte getStatus() {
        return this.status;
    }

    public final byte[] getResponse() {
        return this.response;
    }

    public final void raiseRetryLimit(byte limit) {
        this.retryLimit = limit;
    }

    /**
     * Loops over attempts, then sets status from whether response was filled.
     */
    public final void run() {
        // The gateway host comes from the "gateway" setting, with a fixed address as its default.
        String serverHost = GameCanvas.getSetting("gateway", "10.0.0.172");

        // closeConnection raises attempts to the limit, which ends this loop after the current
        // attempt.
        while (this.attempts < this.retryLimit && this.response == null) {
            try {
                ++this.attempts;
                String url = this.url;
                InputStream contentStream = null;
                try {
                    StringBuffer urlBuffer = new StringBuffer();
                    if (this.mode == 0) {
                        // Go through the gateway and pass the real host in X-Online-Host
                        urlBuffer.append("http://");
                        urlBuffer.append(serverHost);
                        String path = url.substring(7);
                        String host = path;
                        if (path.indexOf('/') >= 0) {
                            host = path.substring(0, path.indexOf('/'));
                        }

                        if (path.indexOf('/') >= 0) {
                            path = path.substring(path.indexOf('/'));
                        }

                        urlBuffer.append(path);
                        this.connection = ((HttpConnection)Connector
                                .open(urlBuffer.toString()));
                        this.connection.setRequestProperty("X-Online-Host", host);
                        if (this.method == 0) {
                            this.connection
                                    .setRequestMethod("GET");
                            this.connection.setRequestProperty("connection",
                                    "close");
                            this.connection.setRequestProperty("user-agent",
                                    DeviceModel.getModel());
                        }
                        else if (this.method == 1) {
                            this.connection
                                    .setRequestMethod("POST");
                            this.connection.setRequestProperty("connection",
                                    "close");
                            this.connection.setRequestProperty("user-agent",
                                    DeviceModel.getModel());
                            // The length of "900 Success" is 11, which matches the body written
                            // for method 1 below.
                            this.connection.setRequestProperty("content-length",
                                    "900 Success".length() + "");
                            this.connection.setRequestProperty("content-type",
                                    "text/plain");
                            this.connection.setRequestProperty("accept", "*/*");
                        }
                        else if (this.method == 2) {
                            this.connection
                                    .setRequestMethod("GET");
                            this.connection.setRequestProperty("connection",
                                    "keep-alive");
                            this.connection.setRequestProperty("user-agent",
                                    DeviceModel.getModel());
                        }
                        else if (this.method == 5) {
                            this.connection
                                    .setRequestMethod("GET");
                            this.connection.setRequestProperty("Proxy-Connection",
                                    "Keep-Alive");
                            this.connection.setRequestProperty("User-Agent",
                                    DeviceModel.getModel());
                            this.connection.setRequestProperty("Accept", "*/*");
                        }
                    }
                    else {
                        this.connection = ((HttpConnection)Connector
                                .open(url));
                        if (this.method == 4) {
                            this.connection
                                    .setRequestMethod("GET");
                        }
                    }

                    // A request body switches the request to POST whatever method chose. It is
                    // written only after the headers above are set.
                    if (this.requestBody != null) {
                        this.connection.setRequestMethod("POST");
                        OutputStream outputStream = this.connection
                                .openOutputStream();
                        outputStream.write(this.requestBody);
                        outputStream.close();
                    }
                    else if (this.method == 1) {
                        // With no body given, method 1 sends the fixed text whose length was
                        // declared in content-length.
                        byte[] content = "900 Success".getBytes();
                        OutputStream outputStream = this.connection
                                .openOutputStream();
                        outputStream.write(content);
                        outputStream.close();
                    }

                    int responseCode;
                    if ((responseCode = this.connection.getResponseCode()) == 200) {
                        // For method 2 any 200 counts as success, and the fixed bytes "jar sec"
                        // are stored without reading the body.
                        if (this.method == 2) {
                            this.response = "jar sec".getBytes();
                            if (this.connection != null) {
                                this.connection.close();
                            }
                        }
                        else {
                            contentStream = this.connection.openInputStream();
                            int contentLength = (int)this.connection.getLength();
                            byte[] result;
                            // A length of -1 means the server gave none, so bytes are read one at
                            // a time until the stream ends.
                            if (contentLength == -1) {
                                ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();

                                int c;
                                while ((c = contentStream.read()) != -1) {
                                    arrayBuffer.write(c);
                                }

                                result = arrayBuffer.toByteArray();
                                arrayBuffer.close();
                            }
                            else {
                                result = new byte[contentLength];

                                // A stream that ends before contentLength bytes fails the attempt.
                                for (int i = 0, c; i < contentLength; ++i) {
                                    if ((c = contentStream.read()) == -1) {
                                        throw new EOFException();
                                    }
                                    result[i] = ((byte)c);
                                }
                            }

                            // A response that contains the marker text is discarded
                            int found = 0;
                            // For each start offset, matched counts how many marker characters
                            // agree in a row. A full count sets found. Example: marker "ab" in
                            // body "xab" matches two characters at offset 1. Bytes are compared
                            // with chars one by one.
                            if (this.checkMarker && this.marker != null) {
                                int length = result.length;

                                for (int start = 0; start < length; ++start) {
                                    int matched;
                                    for (matched = 0; matched < this.marker.length()
                                            && matched + start < length
                                            && result[matched + start] == this.marker.charAt(matched); ++matched) {
                                    }

                                    if (matched == this.marker.length()) {
                                        found = 1;
                                    }
                                }
                            }

                            // When the marker was found, response stays null and the loop runs
                            // another attempt if one remains.
                            if (found == 0) {
                                this.response = result;
                            }
                        }
                    }
                    else if (responseCode == 302
                            && (this.method == 0 || this.method == 5
                            || this.method == 4)) {
                        // Only methods 0, 4 and 5 handle a 302. Any other response code leaves
                        // response null, so the attempt is retried.
                        String header;
                        if ((header = this.connection.getHeaderField("Location")) != null
                                && header.trim().length() > 0) {
                            // The Location value becomes the response, which ends the loop.
                            this.response = header.getBytes();
                            // Method 5 follows the redirect: the new URL is kept and response is
                            // cleared, so the next attempt fetches it if attempts remain.
                            if (this.method == 5) {
                                this.url = new String(this.response);
                                this.response = null;
                            }
                        }
                        else {
                            // A 302 without a usable Location still ends the loop, with status 1
                            // and the bytes "Error".
                            this.response = "Error".getBytes();
                        }

                        // Methods 0 and 4 now read 3, which marks response as Location text rather
                        // than a body.
                        if (this.method != 5) {
                            this.method = 3;
                        }
                    }
                }
                finally {
                    // Stream and connection are closed after every attempt, whether it succeeded
                    // or threw.
                    if (contentStream != null) {
                        contentStream.close();
                    }

                    if (this.connection != null) {
                        this.connection.close();
                    }
                }
            }
            catch (Exception e) {
                // the attempt failed; the loop retries while attempts remain
            }
        }

        // An exhausted loop with no response gives status 2; any response, including "Error",
        // gives 1.
        if (this.response == null) {
            this.status = 2;
            return;
        }
        this.status = 1;
    }

    /**
     * Attempts at the retry limit stop further retries. Closing the connection makes an attempt
     * that is blocked fail.
     */
    public final void closeConnection() {
        try {
            this.attempts = this.retryLimit;
            // If no connection has been opened yet, close throws and the exception is printed
            // here, but attempts has already been raised to the limit.
            this.connection.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
