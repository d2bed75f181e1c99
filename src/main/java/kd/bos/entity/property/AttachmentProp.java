/*
 * Multi-basedata property for attachments that stores upload and display settings and rebuilds its
 * item collection from ids. setFieldValue loads the referenced objects in one batch through the
 * model, replaces the contents of the entity's existing collection and then fires a change notice
 * with the previous contents. The settings are plain fields exposed as simple properties. Their
 * defaults are a size of 20, a count of 0, no extension name, no duplicate-name check, sorting on
 * uploadTime in ASC order, and dragging off.
 */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(
        name = "kd.bos.entity.property.AttachmentProp"
)
public class AttachmentProp
        extends MulBasedataProp implements IAttachmentProp {

    private static final long serialVersionUID = -5909926786005260638L;
    private int maxAtmSize = 20;
    private int maxAtmCount = 0;
    private String extendName;
    private boolean checkDuplicateFileName = false;
    private String sortField = "uploadTime";
    private String sortType = "ASC";
    private boolean dragAtm = false;

    public AttachmentProp() {
    }

    public AttachmentProp(String name, DynamicObjectType dynamicItemPropertyType) {
        super(name, dynamicItemPropertyType);
    }

    /**
     * Only an Object[] value triggers a lookup. Any other value, null or a single id included,
     * yields an empty map, so the collection ends up cleared. Example: ids {101, 102} that both
     * load give two items, each holding its loaded object in fbasedataid and its map key in
     * fbasedataid_id.
     */
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        Map<Object, DynamicObject> refObjectsById = null;
        if ((value instanceof Object[])) {
            DynamicObjectType refType = (DynamicObjectType) getRefBaseProp().getComplexType();
            Object[] ids = (Object[]) value;
            refObjectsById = model.loadReferenceDataBatch(refType, ids);
        } else {
            refObjectsById = new HashMap<>();
        }
        DynamicObjectCollection objs = (DynamicObjectCollection) getValueFast(dataEntity);
        // The clone must be taken before clear so the change notice receives the old items;
        // cloning afterwards would report an empty old value.
        Object oldValue = objs.clone();
        // The existing collection instance is edited in place rather than replaced, so the entity
        // keeps the same collection object.
        objs.clear();
        // Creates one new item per entry of the returned map, in that map's iteration order; an id
        // with no entry in the map gets no item.
        for (Map.Entry<Object, DynamicObject> entry : refObjectsById.entrySet()) {
            DynamicObject refObject = entry.getValue();
            DynamicObject newObj = new DynamicObject(getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", refObject);
            newObj.set("fbasedataid_id", entry.getKey());
            objs.add(newObj);
        }

        // Fires once, after all items are added, and passes the same collection object as the new
        // value.
        onPropertyChanged((DynamicObject) dataEntity, objs, oldValue);
    }

    @SimplePropertyAttribute
    public int getMaxAtmSize() {
        return this.maxAtmSize;
    }

    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }

    @SimplePropertyAttribute
    public int getMaxAtmCount() {
        return this.maxAtmCount;
    }

    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
    }

    @SimplePropertyAttribute
    public String getExtendName() {
        return this.extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @SimplePropertyAttribute(name = "checkDuplicateFileName")
    public boolean getCheckDuplicateFileName() {
        return this.checkDuplicateFileName;
    }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
        this.checkDuplicateFileName = checkDuplicateFileName;
    }

    @SimplePropertyAttribute
    public String getSortField() {
        return this.sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    @SimplePropertyAttribute
    public String getSortType() {
        return this.sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    @SimplePropertyAttribute
    public boolean getDragAtm() {
        return this.dragAtm;
    }

    public void setDragAtm(boolean dragAtm) {
        this.dragAtm = dragAtm;
    }
}
