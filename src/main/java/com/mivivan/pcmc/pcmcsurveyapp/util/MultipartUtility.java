/*
 * Streams a multipart/form-data POST directly over an HttpURLConnection. The constructor opens the
 * connection and its output stream. addFormField and addFilePart each write one boundary-delimited
 * part, in the order they are called. finish writes the closing delimiter, completes the request
 * and returns the response body, after which the instance cannot be reused.
 */
package com.mivivan.pcmc.pcmcsurveyapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Built from the current time in milliseconds, for example "===<millis>==="; it must not
        // appear inside any part's content.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = httpConn.getOutputStream();
        // Text parts go through this auto-flushing writer, while file bytes go straight to
        // outputStream. The writer must therefore be flushed before raw bytes are written, or the
        // two would interleave out of order.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        // The blank line separates the part headers from the value, and the trailing CRLF ends the
        // part before the next delimiter.
        writer.append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String type = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        // A name with no recognised extension falls back to image/jpeg; "photo.png" is reported as
        // image/png, and an unknown type gives null and becomes image/jpeg.
        writer.append("Content-Type: " + (type == null ? "image/jpeg" : type)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Pushes the headers out before the file bytes are written to outputStream.
        writer.flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        // The CRLF after the raw bytes closes the file part.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public String finish() throws IOException {
        // The trailing "--" marks the final delimiter.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();
        // The request completes here. An error status makes getInputStream throw an IOException,
        // which reaches the caller; UploadService then stops the whole run.
        InputStream is = httpConn.getInputStream();
        String response = CommonFunctions.getStringFromInputStream(is);
        is.close();
        httpConn.disconnect();
        return response;
    }
}
