package cn.velmeria.upload;

/**
 * Reports the bytes of one block sent so far, and the block's size.
 */
public interface OnProgressChangeCallback {
    public void onProgressChange(long transferedBytes, long totalBytes);
}
