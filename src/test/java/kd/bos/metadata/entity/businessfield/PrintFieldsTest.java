/*
 * Checks that the print time and print user fields build their own property types, lock their
 * editors in every listed status, start empty on a new demo bill, and keep values that are set
 * through a save and reload.
 */
package kd.bos.metadata.entity.businessfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

class PrintFieldsTest {

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void printFieldsTakeNoDefaultAreLockedAndKeepWhatWasSet() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(Host.DEMO_BILL);
        assertInstanceOf(PrintTimeProp.class, type.getProperty("printtime"));
        assertInstanceOf(PrintUserProp.class, type.getProperty("printuser"));
        // Both editors carry the same lock list, covering new, edit, view, submit and audit.
        assertEquals("new,edit,view,submit,audit", new PrintTimeField().createEditor().get("lock"));
        assertEquals("new,edit,view,submit,audit", new PrintUserField().createEditor().get("lock"));

        IDataModel model = Forms.open(Host.DEMO_BILL).getModel();
        assertNull(model.getValue("printtime"));
        assertNull(model.getValue("printuser"));

        // A fixed instant is used so the reloaded Date compares equal to the one set.
        Date printed = new Date(1700000000000L);
        model.setValue("printtime", printed);
        model.setValue("printuser", BusinessDataServiceHelper.loadSingle(10001L, "bos_user"));
        // save returns the primary keys of the saved objects; the first is the bill reopened
        // below.
        Object pk = SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()})[0];

        IDataModel loaded = Forms.open(Host.DEMO_BILL, pk).getModel();
        assertEquals(printed, loaded.getValue("printtime"));
        // After reload the print user comes back as a user object whose name is "demo", not just
        // as the id 10001.
        assertEquals("demo", ((DynamicObject) loaded.getValue("printuser")).getString("name"));
    }
}
