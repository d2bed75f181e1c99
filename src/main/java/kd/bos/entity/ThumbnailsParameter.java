package kd.bos.entity;

import java.io.Serializable;

/**
 * One thumbnail size of a picture field: the tag put in the thumbnail's file name, and its scale.
 */
public class ThumbnailsParameter implements Serializable {
    /**
     * Serializable, so a thumbnail size can be kept with the field's settings.
     */
    private static final long serialVersionUID = 1L;

    private String thumbnailsTag;
    /**
     * Reads 0 until setScale is called, since it is an int.
     */
    private int scale;

    public String getThumbnailsTag() {
        return thumbnailsTag;
    }

    public void setThumbnailsTag(String thumbnailsTag) {
        this.thumbnailsTag = thumbnailsTag;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
