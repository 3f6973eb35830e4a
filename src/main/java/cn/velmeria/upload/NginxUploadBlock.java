/*
 * Sends one byte range of a local file as the body of a single POST request and keeps the server's
 * reply. execute opens a connection whose headers carry the file name, the Content-Range text and
 * the session id. It then streams the range from disk through copyStream and reads the status code
 * and body, which getCode and getResult return. Progress goes to the optional listener as bytes
 * are written. Calling execute again would overwrite the stored code and result.
 */
package cn.velmeria.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

class NginxUploadBlock {
    private File file;
    private OnProgressChangeCallback onProgressChangeListener;
    private ContentRange contentRange;
    private String sessionId;
    private String urlString;
    /**
     * These hold the last reply and stay zero and null until execute has read a response.
     */
    private int code;
    private String result;

    public void setOnProgressChangeListener(OnProgressChangeCallback onProgressChangeListener) {
        this.onProgressChangeListener = onProgressChangeListener;
    }

    public NginxUploadBlock(String urlString, String sessionId, String filePath, ContentRange contentRange) {
        this.urlString = urlString;
        this.sessionId = sessionId;
        file = new File(filePath);
        this.contentRange = contentRange;
    }

    public void execute() throws MalformedURLException, IOException {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = getConnection();
            httpURLConnection.connect();
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // The range end is inclusive, so a range of 0-1 sends 2 bytes, and the byte count is
            // cast to int.
            copyStream(outputStream, contentRange.getStart(), (int) (contentRange.getEnd() - contentRange.getStart() + 1));
            outputStream.close();
            code = httpURLConnection.getResponseCode();
            InputStream inputStream;
            // Any 2xx status reads the normal stream; other codes read the error stream, because
            // getInputStream throws for error statuses.
            if ((code / 100) == 2) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
                // getErrorStream returns null when the error reply has no body.
                if (inputStream == null) {
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }
            }
            result = readString(inputStream);
            inputStream.close();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    private HttpURLConnection getConnection() throws IOException, MalformedURLException, ProtocolException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urlString).openConnection();
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setConnectTimeout(10 * 1000);
        httpURLConnection.setReadTimeout(15 * 1000);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpURLConnection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        httpURLConnection.setRequestProperty("Content-Range", contentRange.toString());
        httpURLConnection.setRequestProperty("Session-ID", sessionId);
        return httpURLConnection;
    }

    /**
     * Skips to offset and writes up to length bytes in 2 KB reads, trimming the last read so no
     * more than length is sent; for a length of 5000 the reads ask for 2048, 2048 and 904 bytes.
     * If the file ends early, progress is reported as complete and the loop stops.
     */
    private void copyStream(OutputStream outputStream, long offset, int length) throws IOException {
        int bufSize = 2 * 1024;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.skip(offset);
            int readLength = 0;
            byte[] buffer = new byte[bufSize];
            int count = 0;
            do {
                readLength = (count + bufSize) > length ? length - count : bufSize;
                int len = fis.read(buffer, 0, readLength);
                if (len != -1) {
                    outputStream.write(buffer, 0, len);
                    count += len;
                    onProgressChange(length, count);
                } else {
                    onProgressChange(length, length);
                    break;
                }
            } while (count < length);
            fis.close();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Passes count as the transferred bytes and length as the total; nothing happens when no
     * listener is set.
     */
    private void onProgressChange(int length, int count) {
        if (onProgressChangeListener != null) {
            onProgressChangeListener.onProgressChange(count, length);
        }
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    /**
     * Reads to the end of the stream and decodes the bytes with the platform default charset.
     */
    private String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int hasRead = -1;
        byte[] buffer = new byte[1024];
        while ((hasRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, hasRead);
        }
        byteArrayOutputStream.close();
        return new String(byteArrayOutputStream.toByteArray());
    }
}
