package kd.bos.attachment.manage;

/**
 * What removeAttach reports: the file's path and how many records refer to it.
 */
public class AttachIdentify {
    private String path;
    /**
     * Reads 0 until setCount is called, since it is an int.
     */
    private int count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
