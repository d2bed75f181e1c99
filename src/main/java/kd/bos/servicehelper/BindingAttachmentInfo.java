package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to bind stored files to a bill: the form and bill, the files by panel or field key,
 * and the form's panels and attachment fields (with the entry each field is on).
 */
public class BindingAttachmentInfo {
    private String formNumber;
    private String entityNumber;
    private String billPkId;
    /**
     * Stays null until set, while the two collections below start empty.
     */
    private Map<String, List<AttDto>> attInfos;
    /**
     * Final and created here; callers fill it through getAttPanels().
     */
    private final Collection<String> attPanels = new ArrayList<>();
    /**
     * Attachment field key to the entry that field is on.
     */
    private final Map<String, String> attFieldEntryMapping = new HashMap<>();

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public Map<String, List<AttDto>> getAttInfos() {
        return attInfos;
    }

    public void setAttInfos(Map<String, List<AttDto>> attInfos) {
        this.attInfos = attInfos;
    }

    /**
     * Returns the field itself, so adding to the result changes this request.
     */
    public Collection<String> getAttPanels() {
        return attPanels;
    }

    /**
     * Returns the field itself, so putting into the result changes this request.
     */
    public Map<String, String> getAttFieldEntryMapping() {
        return attFieldEntryMapping;
    }
}
