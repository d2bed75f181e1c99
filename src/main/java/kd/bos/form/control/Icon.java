/*
 * Script-callable icon control whose setters each push one property, keyed by the control's key,
 * to the client through the view's client proxy; the setters keep no state on the server.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.IClientViewProxy;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.control.Icon")
public class Icon extends Image {

    @KSMethod
    public void setBackground(String bc) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(getKey(), "bc", bc);
    }


    @KSMethod
    public void setIconKey(String iconKey) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(getKey(), "imageKey", iconKey);
    }


    /**
     * Writes the same imageKey property as setIconKey, so whichever of the two is called last
     * decides what the client shows.
     */
    @KSMethod
    public void setUrl(String url) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(getKey(), "imageKey", url);
    }
}
