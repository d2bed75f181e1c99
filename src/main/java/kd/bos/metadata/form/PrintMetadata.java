/*
 * Holds a print template's settings as plain fields, all null until set: the entity id, developer
 * code, localized name and root item.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

/**
 * A print template's metadata: the bill entity it prints, its developer (ISV), its name and its root item.
 */
public class PrintMetadata extends AbstractMetadata {
    private static final long serialVersionUID = 1L;

    private String entityId;
    private String isv;
    private LocaleString name;
    private PrintFormAp rootAp;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * Returns the stored PrintFormAp typed as Object, so callers cast to reach its key and
     * plugins.
     */
    public Object getRootAp() {
        return rootAp;
    }

    public void setRootAp(PrintFormAp rootAp) {
        this.rootAp = rootAp;
    }
}
