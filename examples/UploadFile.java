/*
 * Command-line driver for NginxUploadTask that sends the file named by the second argument to the
 * URL in the first and prints every progress and end event. The session ID is the third argument
 * or, without one, a fresh random UUID. The process exit status carries the result: 0 only when
 * the upload completes with HTTP 200, 1 on any other code, a cancel or an exception.
 */
import java.util.UUID;

import cn.velmeria.upload.NginxUploadTask;
import cn.velmeria.upload.OnNginxUploadStateCallback;

/**
 * Uploads FILE to URL and prints each event; the same SESSION-ID resumes an interrupted upload.
 * Run: java -cp target/classes examples/UploadFile.java URL FILE [SESSION-ID]
 */
public class UploadFile {
    public static void main(String[] args) {
        // Without a third argument a new random ID is used, so nothing the server holds from an
        // earlier run is reused.
        String sessionId = args.length > 2 ? args[2] : UUID.randomUUID().toString();
        new NginxUploadTask(args[0], args[1], sessionId, new OnNginxUploadStateCallback() {
            @Override
            public void onUploadProgresssChange(String sessionId, long startIndex, long transferedBytes, long totalBytes) {
                System.out.println(sessionId + ": block at " + startIndex + ", " + transferedBytes + " bytes sent, file " + totalBytes);
            }

            @Override
            public void onUploadComplete(String sessionId, int resultCode, String uploadResult) {
                System.out.println(sessionId + ": complete " + resultCode + " " + uploadResult);
                // Any completion code other than 200, such as a 400 from the server, still ends
                // the run with status 1.
                System.exit(resultCode == 200 ? 0 : 1);
            }

            @Override
            public void onUploadCancle(String sessionId) {
                System.out.println(sessionId + ": cancelled");
                System.exit(1);
            }

            @Override
            public void onUploadException(String sessionId, Exception e) {
                System.out.println(sessionId + ": exception " + e);
                System.exit(1);
            }
        }).startUpload();
    }
}
