/*
 * Declares a picture field stored in an NVARCHAR column of length 255. It holds thumbnail
 * parameters, background and default image keys, preview and cropping options, an encryption flag,
 * an image source, a size limit and an upload flag. createEditor turns these settings into the
 * client editor map; some keys are always written and others only when their option is on.
 * createDynamicProperty builds a PictureProp carrying the thumbnail parameters, both image keys
 * and the size limit. createEntityTreeNode adds the list-column type, the raw thumbnail parameters
 * and a fixed show style.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.metadata.list.PictureListColumnAp;
import kd.bos.mservice.svc.picture.IPictureField;

public class PictureField extends Field<PictureProp> implements IPictureField {
    /**
     * Starts as an empty list, but the setter accepts null, and createEditor checks for both null
     * and empty.
     */
    private List<ThumbnailsParameter> thumbnailsParam;
    private String backgroundImgKey;
    private String defaultImgKey;
    /**
     * The only option that defaults to true. It is sent under the key lp, while entryLockPreview
     * is sent under lockPreview.
     */
    private boolean lockPreview;
    private boolean allowCropper;
    private boolean encryptStorage;
    private int imgSourceNew;
    private int maxImgSize;
    private boolean canUpload;
    /**
     * Defaults to "0" and reaches the client editor only while allowCropper is true.
     */
    private String cropperProportion;
    private boolean entryLockPreview;
    private boolean editPreview;
    private boolean displayTitle;

    @SimplePropertyAttribute(name = "EditPreview")
    @DefaultValueAttribute("false")
    public boolean isEditPreview() {
        return editPreview;
    }

    public void setEditPreview(boolean editPreview) {
        this.editPreview = editPreview;
    }

    public void setEntryLockPreview(boolean entryLockPreview) {
        this.entryLockPreview = entryLockPreview;
    }

    @SimplePropertyAttribute(name = "DisplayTitle")
    @DefaultValueAttribute("false")
    public boolean isDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    @SimplePropertyAttribute(name = "EntryLockPreview")
    @DefaultValueAttribute("false")
    public boolean isEntryLockPreview() {
        return entryLockPreview;
    }

    /**
     * editPreview, entryLockPreview and displayTitle keep Java's false default, and both image
     * keys stay null until they are set.
     */
    public PictureField() {
        this.defValueType = 1;
        thumbnailsParam = new ArrayList<>();
        lockPreview = true;
        allowCropper = false;
        encryptStorage = false;
        imgSourceNew = 0;
        maxImgSize = 0;
        canUpload = false;
        cropperProportion = "0";
    }

    @SimplePropertyAttribute
    public String getBackgroundImgKey() {
        return backgroundImgKey;
    }

    public void setBackgroundImgKey(String backgroundImgKey) {
        this.backgroundImgKey = backgroundImgKey;
    }

    @SimplePropertyAttribute
    public String getDefaultImgKey() {
        return defaultImgKey;
    }

    public void setDefaultImgKey(String defaultImgKey) {
        this.defaultImgKey = defaultImgKey;
    }

    @SimplePropertyAttribute(name = "LockPreview")
    @DefaultValueAttribute("true")
    public boolean isLockPreview() {
        return lockPreview;
    }

    public void setLockPreview(boolean lockPreview) {
        this.lockPreview = lockPreview;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = ThumbnailsParameter.class)
    public List<ThumbnailsParameter> getThumbnailsParam() {
        return thumbnailsParam;
    }

    public void setThumbnailsParam(List<ThumbnailsParameter> param) {
        thumbnailsParam = param;
    }

    @SimplePropertyAttribute(name = "AllowCropper")
    @DefaultValueAttribute("false")
    public boolean isAllowCropper() {
        return allowCropper;
    }

    public void setAllowCropper(boolean allowCropper) {
        this.allowCropper = allowCropper;
    }

    @SimplePropertyAttribute(name = "EncryptStorage")
    @DefaultValueAttribute("false")
    public boolean isEncryptStorage() {
        return encryptStorage;
    }

    public void setEncryptStorage(boolean encryptStorage) {
        this.encryptStorage = encryptStorage;
    }

    @SimplePropertyAttribute(name = "ImgSourceNew")
    @DefaultValueAttribute("0")
    public int getImgSourceNew() {
        return imgSourceNew;
    }

    public void setImgSourceNew(int imgSourceNew) {
        this.imgSourceNew = imgSourceNew;
    }

    @SimplePropertyAttribute(name = "MaxImgSize")
    public int getMaxImgSize() {
        return maxImgSize;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }

    @Override
    protected PictureProp createDynamicProperty() {

        // Only the thumbnail parameters, the two image keys and the size limit are set on the
        // property here.
        PictureProp pictureProp = new PictureProp();

        pictureProp.setThumbnailsParams(thumbnailsParam);
        pictureProp.setBackgroundImgKey(backgroundImgKey);
        pictureProp.setDefaultImgKey(defaultImgKey);
        pictureProp.setMaxImgSize(maxImgSize);
 
        return pictureProp;
    }


    @DefaultValueAttribute("false")
    @SimplePropertyAttribute(name = "canUpload")
    public boolean getCanUpload() {
        return canUpload;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUpload = canUpload;
    }

    public int getFieldDBType() {
        return Types.NVARCHAR;
    }
    
    @SimplePropertyAttribute(name = "CropperProportion")
    @DefaultValueAttribute("0")
    public String getCropperProportion() { return cropperProportion; }

    public void setCropperProportion(String cropperProportion) {
        this.cropperProportion = cropperProportion;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "picture");
        // Each thumbnail parameter is reduced to a map holding only its tag and scale.
        Function<ThumbnailsParameter, Map<String, Object>> mapper = param -> {
            Map<String, Object> map = new HashMap<>();
            map.put("thumbnailsTag", param.getThumbnailsTag());
            map.put("scale", param.getScale());
            return map;
        };

        // Example: two parameters produce a thumbparam list of two maps. A null or empty list
        // leaves the thumbparam key out entirely.
        if (thumbnailsParam != null && !thumbnailsParam.isEmpty()) {

            List<Map<String, Object>> paramList = thumbnailsParam.stream().map(mapper).collect(Collectors.toList());
            editor.put("thumbparam", paramList);
        }

        // These keys are written every time, including null image keys and false flags.
        editor.put("lp", isLockPreview());
        editor.put("lockPreview",isEntryLockPreview());
        editor.put("bgik", getBackgroundImgKey());
        editor.put("dik", getDefaultImgKey());
        editor.put("imgSource", getImgSourceNew());
        editor.put("maximgsize",getMaxImgSize());
        editor.put("canUpload", getCanUpload());
        editor.put("editPreview",isEditPreview());
        editor.put("displayTitle",isDisplayTitle());
        // With the cropper on and the proportion left untouched, the value "0" is still sent. With
        // the cropper off, no proportion is sent.
        if(allowCropper && getCropperProportion() != null){
            editor.put("cropperProportion",getCropperProportion());
        }
        if(allowCropper) {
            editor.put("allowcropper",allowCropper);
        }
        // Written only when true, so a disabled encryption flag is left out of the map rather than
        // sent as false.
        if (encryptStorage)
            editor.put("encryptStorage",encryptStorage);
        return editor;
    }

    protected FieldEdit createServerEditor() {
        return new PictureEdit();
    }

    @Override
    protected void setServerEditorProperties(FieldEdit editor) {
        super.setServerEditorProperties(editor);
    }

    @Override
    public Map<String, Object> createEntityTreeNode() {
        Map<String, Object> col = super.createEntityTreeNode();
        col.put("Type", PictureListColumnAp.class.getSimpleName());
        // Unlike createEditor, this puts the ThumbnailsParameter list itself into the node, not
        // tag-and-scale maps. ShowStyle is always 1.
        col.put("ThumbnailsParam", thumbnailsParam);
        col.put("ShowStyle", 1);
        return col;
    }

    /**
     * Fixed length of 255, paired with the NVARCHAR type from getFieldDBType.
     */
    public int getFieldLen(){
        return 255;
    }
}
