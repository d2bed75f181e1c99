/*
 * Carries one upload-control change to UploadListener methods, and which fields are set depends on
 * the constructor. Upload and removal events hold the URLs as an array or a single map, plus names
 * or indexes when given. A reorder event holds only the start and destination positions and leaves
 * urls and key null. cancel starts false and cancelMsg null until a listener sets them.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Files uploaded, removed or reordered in a control; a listener may cancel an upload, with a message.
 */
public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object because it is either an Object[] or a Map, so callers must check which
     * before casting.
     */
    private Object urls;
    private Object[] names;
    private Object[] indexes;
    private String key;
    private int startIndex;
    private int destinationIndex;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls, String key) {
        super(source);
        this.urls = urls;
        this.key = key;
    }

    public UploadEvent(Object source, Map<String, Object> url, String key) {
        super(source);
        this.urls = url;
        this.key = key;
    }

    public UploadEvent(Object source, Object[] urls, Object[] names, Object unused, String key) {
        this(source, urls, key);
        this.names = names;
    }

    public UploadEvent(Object source, Object[] urls, Object[] indexes, String key) {
        this(source, urls, key);
        this.indexes = indexes;
    }

    /**
     * Reorder form: only the two positions are set.
     */
    public UploadEvent(Object source, int startIndex, int destinationIndex) {
        super(source);
        this.startIndex = startIndex;
        this.destinationIndex = destinationIndex;
    }

    public Object[] getNames() {
        return names;
    }

    public Object[] getIndexes() {
        return indexes;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getDestinationIndex() {
        return destinationIndex;
    }

    public Object getUrls() {
        return urls;
    }

    public String getKey() {
        return key;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
