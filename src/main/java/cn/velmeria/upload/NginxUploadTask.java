/*
 * Uploads a file in successive ranges on a background thread, letting the server's replies decide
 * where each next range starts. startUpload hands doUpload to a shared executor. Each pass sends
 * one block with NginxUploadBlock, parses the list of ranges the server already holds, and sizes
 * the next block to fill the first gap, capped at the block size. Events go to the callback given
 * to the constructor, and cancle is polled between blocks.
 */
package cn.velmeria.upload;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NginxUploadTask {
    /**
     * Both fields are static, so the block size and the executor are shared by every task, and a
     * new value affects any task that reads it afterwards.
     */
    private static int defaultBlockSize = 64 * 1024;
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    private String urlString;
    private String filePath;
    private String sessionId;
    private OnNginxUploadStateCallback onNginxUploadStateCallback;
    private boolean isCancle = false;

    public NginxUploadTask(String urlString, String filePath, String sessionId, OnNginxUploadStateCallback onNginxUploadStateCallback) {
        this.urlString = urlString;
        this.filePath = filePath;
        this.sessionId = sessionId;
        this.onNginxUploadStateCallback = onNginxUploadStateCallback;
    }

    public static void setDefaultBlockSize(int defaultBlockSize) {
        NginxUploadTask.defaultBlockSize = defaultBlockSize;
    }

    public static void setDefaultExecutorService(ExecutorService executorService) {
        NginxUploadTask.executorService = executorService;
    }

    public synchronized boolean isCancle() {
        return isCancle;
    }

    public synchronized void cancle() {
        this.isCancle = true;
    }

    public void startUpload() {
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                doUpload();
            }
        });
    }

    private void doUpload() {
        try {
            File file = new File(filePath);
            long fileLength = file.length();
            long startIndex = 0;
            // The first request sends only bytes 0-1; every later size comes from the server's
            // reply.
            int segmentLength = 2;
            // The loop ends only on a status other than 201, on cancellation, or when an exception
            // is caught.
            while (true) {
                long endIndex = startIndex + segmentLength - 1;
                ContentRange contentRange = new ContentRange(startIndex, endIndex, fileLength);
                NginxUploadBlock nginxUploadBlock = new NginxUploadBlock(urlString, sessionId, filePath, contentRange);
                final long blockStart = startIndex;
                nginxUploadBlock.setOnProgressChangeListener(new OnProgressChangeCallback() {
                    @Override
                    public void onProgressChange(long transferedBytes, long totalBytes) {
                        // Block progress is reported together with the block's start offset, and
                        // the block's own total is replaced by the file length.
                        onNginxUploadStateCallback.onUploadProgresssChange(sessionId, blockStart, transferedBytes, fileLength);
                    }
                });
                nginxUploadBlock.execute();
                String uploadResult = nginxUploadBlock.getResult();
                int resultCode = nginxUploadBlock.getCode();
                if (resultCode != 201) {
                    onNginxUploadStateCallback.onUploadComplete(sessionId, resultCode, uploadResult);
                    return;
                }
                // the response lists the byte ranges the server already holds
                String[] ranges = uploadResult.split(",");
                // For a body of "0-65535/200000" the next start is 65536, and with no second range
                // the size stays 65536 because 134464 bytes remain.
                ContentRange contentRangeNext = new ContentRange(ranges[0]);
                startIndex = contentRangeNext.getEnd() + 1;
                segmentLength = defaultBlockSize;
                if (ranges.length > 1) {
                    contentRangeNext = new ContentRange(ranges[1]);
                    // With a second range the block stops where that range begins: for
                    // "0-65535/200000,100000-199999/200000" the gap is 34464, so only that many
                    // bytes go next.
                    long gapLength = contentRangeNext.getStart() - startIndex;
                    if (gapLength < segmentLength) {
                        segmentLength = (int) gapLength;
                    }
                } else {
                    if (fileLength - startIndex < segmentLength) {
                        segmentLength = (int) (fileLength - startIndex);
                    }
                }
                // Cancellation is checked only here, after a block has returned 201, so a block
                // already being sent is not interrupted.
                if (isCancle()) {
                    onNginxUploadStateCallback.onUploadCancle(sessionId);
                    return;
                }
                // Reports zero bytes at the new start before the next block begins.
                onNginxUploadStateCallback.onUploadProgresssChange(sessionId, startIndex, 0, fileLength);
            }
        } catch (Exception e) {
            onNginxUploadStateCallback.onUploadException(sessionId, e);
        }
    }
}
