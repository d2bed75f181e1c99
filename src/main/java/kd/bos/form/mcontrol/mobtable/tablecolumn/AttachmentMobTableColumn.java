/*
 * Defines a mobile table column for attachment fields that tells the client to render an
 * attachment editor and opens a modal upload form for a single row. openMobEntryUploadView builds
 * the form's custom parameters through buildCustomParams. That map holds the row's current
 * attachment ids, the form's app and entity type ids, and the record's primary key and bill
 * number. When the bound property is an attachment property, it also holds that property's upload
 * limits. Both methods rely on getView and getModel from the base column.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mservice.svc.attach.IAttachmentMobTableColumn;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件列
 */
@SdkPublic
public class AttachmentMobTableColumn extends MobTableColumn implements IAttachmentMobTableColumn {

    private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";// 跳转的表单

    /**
     * Keys under which buildCustomParams stores log, record and field identifiers in the parameter
     * map passed to the upload form.
     */
    private static final String LOG_APPID = "logAppId";

    private static final String LOG_ENTITY_NUM = "logEntityNum";

    private static final String BILL_PK_ID = "billPkId";

    private static final String ATT_KEY = "attKey";

    private static final String ATT_BILLNO = "billno";

    public AttachmentMobTableColumn () {
        super();
    }

    @Override
    protected Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        // putIfAbsent keeps any type the base editor already set, so only an editor without a type
        // gets attachmentfield.
        editor.putIfAbsent("type", "attachmentfield");
        return editor;
    }

    public void openMobEntryUploadView(int row, boolean lock) {
        FormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId(ATT_FIELD_MOB);
        // The upload form opens as a modal dialog through a mobile show parameter.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(buildCustomParams(row, lock));
        this.getView().showForm(formShowParameter);

    }

    /**
     * @param row 行号
     * @param lock 是否锁定
     * @return 返回参数
     */
    private Map<String, Object> buildCustomParams(int row, boolean lock) {
        Map<String, Object> value = new HashMap<>();
        value.put("lock", lock);
        // The cell value at the given row is cast to a collection of attachment entries, and each
        // entry's fbasedataid_id is collected. A row with three attachments yields a three-element
        // attIds list, and an empty collection yields an empty list.
        DynamicObjectCollection dynamicObjectCollection =
            (DynamicObjectCollection)this.getModel().getValue(this.getMobTableField(), row);
        List<Object> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            list.add(dynamicObject.get("fbasedataid_id"));
        }
        value.put("attIds", list);
        FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
        value.put(AttachmentMobTableColumn.LOG_ENTITY_NUM, formConfig.getEntityTypeId());
        value.put(AttachmentMobTableColumn.LOG_APPID, formConfig.getAppId());
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A record with no primary key yet sends an empty string rather than null.
        value.put(AttachmentMobTableColumn.BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
        value.put(AttachmentMobTableColumn.ATT_KEY, this.getKey());
        String billno = "";
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // The bill number is read only when the entity is a bill type with a non-blank bill-number
        // field name; otherwise billno stays an empty string.
        if ((dataEntityType instanceof BillEntityType)
            && !StringUtils.isBlank(((BillEntityType)dataEntityType).getBillNo())) {
            billno = this.getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
        }
        value.put(AttachmentMobTableColumn.ATT_BILLNO, billno);
        IDataEntityProperty property = this.getModel().getProperty(this.getMobTableField());
        // Upload limits, sort settings and the duplicate-name check are added only for attachment
        // properties; for any other property type these keys are absent from the map.
        if (property instanceof AttachmentProp) {
            AttachmentProp prop = (AttachmentProp)property;
            value.put("maxAtmCount", prop.getMaxAtmCount());
            value.put("maxAtmSize", prop.getMaxAtmSize());
            value.put("extendName", prop.getExtendName());
            value.put("sortField", prop.getSortField());// 附件分类
            value.put("sortType", prop.getSortType());// 附件分类应用场景
            value.put("checkDuplicateFileName", prop.getCheckDuplicateFileName());// 是否检查重复文件
        }
        return value;
    }

}
