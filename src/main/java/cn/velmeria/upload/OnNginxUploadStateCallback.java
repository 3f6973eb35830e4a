/*
 * Receives the events of one upload session: progress, completion with the server's code and body,
 * cancellation, or an exception.
 */
package cn.velmeria.upload;

public interface OnNginxUploadStateCallback {
    public void onUploadProgresssChange(String sessionId, long startIndex, long transferedBytes, long totalBytes);

    public void onUploadComplete(String sessionId, int resultCode, String uploadResult);

    public void onUploadCancle(String sessionId);

    public void onUploadException(String sessionId, Exception e);
}
