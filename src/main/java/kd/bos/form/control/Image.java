/*
 * Script-callable image control that extends Button and implements IImage; its one method sends
 * the tip text to the client as the control's text property through the client view proxy.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.IClientViewProxy;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.control.Image")
@SdkPublic
public class Image extends Button implements IImage {
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    @KSMethod
    public void setTips(String tips) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(getKey(), "text", tips);
    }
}
