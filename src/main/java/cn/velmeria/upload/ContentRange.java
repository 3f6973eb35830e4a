package cn.velmeria.upload;

/**
 * @ClassName: ContentRange
 * @Description: http请求头中Content-Range
 */
class ContentRange {

    private long start;
    private long end;
    private long length;

    public ContentRange(long start, long end, long length) {
        this.start = start;
        this.end = end;
        this.length = length;
    }

    /**
     * Parses "start-end/length" with no "bytes " prefix; for "0-1/100" start is 0, end 1
     * (inclusive), length 100. A missing "-" or "/" or a non-long number throws.
     */
    public ContentRange(String str) {
        start = Long.valueOf(str.substring(0, str.indexOf("-")));
        end = Long.valueOf(str.substring(str.indexOf("-") + 1, str.indexOf("/")));
        length = Long.valueOf(str.substring(str.indexOf("/") + 1));
    }

    @Override
    public String toString() {
        // Adds the "bytes " prefix, so this output cannot be fed back into the String constructor.
        return "bytes " + start + "-" + end + "/" + length;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return length;
    }
}
