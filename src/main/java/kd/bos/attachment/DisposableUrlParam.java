package kd.bos.attachment;

/**
 * What a one-time attachment link is made from: the file's path, and the bill and permission item
 * that its download is checked against.
 */
public class DisposableUrlParam {
    /**
     * The only field that can change after construction; the entity number, the key and the
     * permission item stay as given.
     */
    private String path;
    private final String entityNum;
    private final Object pkId;
    private final String permItem;

    public DisposableUrlParam(String path, String entityNum, Object pkId, String permItem) {
        this.path = path;
        this.entityNum = entityNum;
        this.pkId = pkId;
        this.permItem = permItem;
    }

    public String getPath() {
        return path;
    }

    /**
     * Lets the path be replaced on an object already built, for example once the file is stored.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getPermItem() {
        return permItem;
    }
}
