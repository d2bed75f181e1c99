/*
 * Describes an image control in form metadata by extending the button description. createControl
 * adds image settings to the map the button layer builds, and createRuntimeControl returns a plain
 * Image; each setting is a field with an annotated getter and a setter.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Image;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject(name="ImageAp")
@SdkPublic
public class ImageAp extends ButtonAp
{
  private boolean clickable = false;

  private boolean sectionMagnifier;

  private boolean controlLoading = true;

  private String imageKey;

  private String imageHoverKey;

  private boolean imageZoom;

  @SimplePropertyAttribute(name="ControlLoading")
  @DefaultValueAttribute("true")
  public boolean isControlLoading() {
    return this.controlLoading;
  }

  public void setControlLoading(boolean controlLoading) {
    this.controlLoading = controlLoading;
  }

  @SimplePropertyAttribute(name="Clickable")
  public boolean isClickable() {
    return this.clickable;
  }

  @SimplePropertyAttribute(name="SectionMagnifier")
  @DefaultValueAttribute("false")
  public boolean isSectionMagnifier() {
    return this.sectionMagnifier;
  }

  public void setSectionMagnifier(boolean sectionMagnifier) {
    this.sectionMagnifier = sectionMagnifier;
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  @Override
  public Map<String, Object> createControl() {
    // "type" is set after the superclass map is built, so it replaces any type the button layer
    // wrote.
    Map ctl = super.createControl();
    ctl.put("type", "image");
    // The keys and flags here are sent only when non-blank or true, so an unset or false value is
    // absent rather than empty or false; "sem" alone is written on every call.
    if (StringUtils.isNotBlank(this.imageKey))
      ctl.put("imageKey", this.imageKey);
    if (StringUtils.isNotBlank(this.imageHoverKey)) {
      ctl.put("imageHoverKey", this.imageHoverKey);
    }
    if (this.imageZoom) {
      ctl.put("imageZoom", Boolean.valueOf(this.imageZoom));
    }
    if (isClickable()) {
      ctl.put("clickable", Boolean.TRUE);
    }
    ctl.put("sem", Boolean.valueOf(this.sectionMagnifier));
    if (this.controlLoading)
      ctl.put("controlLoading", Boolean.valueOf(this.controlLoading));
    return ctl;
  }

  @Override
  protected Image createRuntimeControl() {
    return new Image();
  }

  @SimplePropertyAttribute
  public String getImageKey() {
    return this.imageKey;
  }

  public void setImageKey(String imageKey) {
    this.imageKey = imageKey;
  }

  @SimplePropertyAttribute
  public String getImageHoverKey() {
    return this.imageHoverKey;
  }

  public void setImageHoverKey(String imageHoverKey) {
    this.imageHoverKey = imageHoverKey;
  }

  @SimplePropertyAttribute(name="ImageZoom")
  public boolean isImageZoom() {
    return this.imageZoom;
  }

  public void setImageZoom(boolean value) {
    this.imageZoom = value;
  }
}
