/*
 * Field property for pictures, stored as strings in an NVARCHAR column, reported to the client as
 * type "picture" and excluded from analysis fields. It keeps picture settings: ThumbnailsParameter
 * entries, background and default image keys, an image source number and a maximum image size.
 * These are exposed as simple or collection properties and to scripts. createEntityTreeNode
 * extends the superclass node with a list column type chosen by the owning entity's name.
 */
package kd.bos.entity.property;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.entity.property.PictureProp")
public class PictureProp extends FieldProp implements IPictureProp {
    private static final long serialVersionUID = 8418506103137313907L;
    /**
     * Starts as an empty list, so the getter returns null only after setThumbnailsParams(null).
     * The setter stores the caller's list itself, so the caller's later changes show through.
     */
    private List<ThumbnailsParameter> thumbnailsParams = new ArrayList<>();
    private String backgroundImgKey;
    private String defaultImgKey;
    private int imgSourceNew;
    /**
     * Defaults to 0; imgSourceNew has no initializer and so also starts at 0.
     */
    private int maxImgSize = 0;

    public PictureProp() {
        this.compareGroupID = "2";
    }

    public boolean isAnalysisField() {
        return false;
    }

    @KSMethod
    public int getDbType() {
        return Types.NVARCHAR;
    }

    public Class<?> getPropertyType() {
        return String.class;
    }

    /**
     * Takes the superclass node and adds two keys. A parent entity named bos_user gets
     * AvatarListColumnAp, and any other gets PictureListColumnAp. ShowStyle is 1 in both branches,
     * so only Type differs.
     */
    @Override
    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentEntityTreeNode) {

        Map<String, Object> col = super.createEntityTreeNode(parentEntityTreeNode);
        if ("bos_user".equals(getParent().getName())) {
            col.put("Type", "AvatarListColumnAp");
            col.put("ShowStyle", 1);
        } else {
            col.put("Type", "PictureListColumnAp");
            col.put("ShowStyle", 1);

        }
        return col;
    }
    @KSMethod
    @CollectionPropertyAttribute(name = "thumbnailsParams", collectionItemPropertyType = ThumbnailsParameter.class)
    public List<ThumbnailsParameter> getThumbnailsParams() {
        return this.thumbnailsParams;
    }

    public void setThumbnailsParams(List<ThumbnailsParameter> thumbnailsParams) {
        this.thumbnailsParams = thumbnailsParams;
    }
    @KSMethod
    @SimplePropertyAttribute
    public String getBackgroundImgKey() {
        return this.backgroundImgKey;
    }

    public void setBackgroundImgKey(String backgroundImgKey) {
        this.backgroundImgKey = backgroundImgKey;
    }
    @KSMethod
    @SimplePropertyAttribute
    public String getDefaultImgKey() {
        return this.defaultImgKey;
    }

    public void setDefaultImgKey(String defaultImgKey) {
        this.defaultImgKey = defaultImgKey;
    }
    @KSMethod
    @SimplePropertyAttribute
    public int getImgSourceNew() {
        return this.imgSourceNew;
    }

    public void setImgSourceNew(int imgSourceNew) {
        this.imgSourceNew = imgSourceNew;
    }

    public String getClientType() {
        return "picture";
    }

    @KSMethod
    @SimplePropertyAttribute
    public int getMaxImgSize() {
        return this.maxImgSize;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }
}
