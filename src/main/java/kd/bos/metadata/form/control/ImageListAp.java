/*
 * Describes an image list container in form metadata. Designer settings are fields with annotated
 * getters, createControl turns them into the client map, and createRuntimeControl returns a new
 * ImageList. The constructor sets grow to 0, and getGrow is overridden only to declare 0 as its
 * stored default, so the initial value and the declared default agree.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.Tips;
import kd.bos.form.ClientControlTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.ImageList;
import kd.bos.metadata.form.ContainerAp;

public class ImageListAp extends ContainerAp<Container>
{
  private Boolean multiImg = Boolean.valueOf(true);

  private Boolean uploadImg = Boolean.valueOf(true);

  /**
   * Starts at -1 and is written as "maximgsize" on every call, so -1 is sent as it is.
   */
  private int maxImgSize = -1;

  private int imgSource = 0;

  private boolean showName = false;

  private int colNum = 4;

  private int imgUploadMaxSize = 0;

  private boolean sectionMagnifier;

  private boolean displayTitle;

  private Tips ctlTips;

  public ImageListAp()
  {
    setGrow(0);
  }

  @SimplePropertyAttribute(name="SectionMagnifier")
  @DefaultValueAttribute("false")
  public boolean isSectionMagnifier() {
    return this.sectionMagnifier;
  }

  public void setSectionMagnifier(boolean sectionMagnifier) {
    this.sectionMagnifier = sectionMagnifier;
  }

  @Override
  @SimplePropertyAttribute
  @DefaultValueAttribute("0")
  public int getGrow()
  {
    return super.getGrow();
  }

  @SimplePropertyAttribute(name="DisplayTitle")
  @DefaultValueAttribute("false")
  public boolean isDisplayTitle() {
    return this.displayTitle;
  }

  public void setDisplayTitle(boolean displayTitle) {
    this.displayTitle = displayTitle;
  }

  @ComplexPropertyAttribute
  public Tips getCtlTips() {
    return this.ctlTips;
  }

  public void setCtlTips(Tips ctlTips) {
    this.ctlTips = ctlTips;
  }

  @Override
  public Map<String, Object> createControl() {
    // Starts from the container map and then sets "type", which replaces any type the superclass
    // wrote.
    Map ctl = super.createControl();
    ctl.put("type", ClientControlTypes.ImageList);
    // multiImg and uploadImg are Boolean objects put as they are, so a null passed to the setter
    // is sent as null, not false.
    ctl.put("multiImg", multiImg);
    ctl.put("uploadImg", uploadImg);
    ctl.put("maximgsize", Integer.valueOf(this.maxImgSize));
    ctl.put("imgUploadMaxSize", Integer.valueOf(getImgUploadMaxSize()));
    ctl.put("imgSource", Integer.valueOf(this.imgSource));
    // showName and tips are the only optional entries: showName appears only when true and tips
    // only when non-null, while every other setting is written on each call.
    if (this.showName) {
      ctl.put("showName", Boolean.valueOf(this.showName));
    }
    ctl.put("sem", Boolean.valueOf(isSectionMagnifier()));
    ctl.put("colnum", Integer.valueOf(getColNum()));
    ctl.put("displayTitle", Boolean.valueOf(isDisplayTitle()));
    if (this.ctlTips != null) {
      ctl.put("tips", getCtlTips());
    }
    // The caption comes from the control's name rather than from a separate field.
    ctl.put("caption", getName());
    return ctl;
  }

  @Override
  protected ImageList createRuntimeControl() {
    return new ImageList();
  }

  @SimplePropertyAttribute
  public Boolean getMultiImg() {
    return this.multiImg;
  }

  public void setMultiImg(Boolean multiImg) {
    this.multiImg = multiImg;
  }

  @SimplePropertyAttribute
  public Boolean getUploadImg() {
    return this.uploadImg;
  }

  public void setUploadImg(Boolean uploadImg) {
    this.uploadImg = uploadImg;
  }

  @SimplePropertyAttribute
  public int getMaxImgSize() {
    return this.maxImgSize;
  }

  public void setMaxImgSize(int maxImgSize) {
    this.maxImgSize = maxImgSize;
  }

  @SimplePropertyAttribute
  public int getImgSource() {
    return this.imgSource;
  }

  public void setImgSource(int imgSource) {
    this.imgSource = imgSource;
  }

  @SimplePropertyAttribute(name="ShowName")
  public boolean isShowName() {
    return this.showName;
  }

  public void setShowName(boolean showName) {
    this.showName = showName;
  }

  @DefaultValueAttribute("4")
  @SimplePropertyAttribute
  public int getColNum() {
    return this.colNum;
  }

  public void setColNum(int colNum) {
    this.colNum = colNum;
  }

  @SimplePropertyAttribute(name="ImgUploadMaxSize")
  public int getImgUploadMaxSize() {
    return this.imgUploadMaxSize;
  }

  public void setImgUploadMaxSize(int imgUploadMaxSize) {
    this.imgUploadMaxSize = imgUploadMaxSize;
  }
}
