/*
 * Field editor with click support whose bound value is delivered as an array of comma-separated
 * parts. click first gives each click listener one shared BeforeClickEvent. If the flag is not
 * cancelled after all of them, it passes that same event object on to their click handlers. The
 * operation key is a plain property exposed to scripts.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.form.field.IconEdit")
public  class IconEdit extends FieldEdit implements ISuportClick

{
  /**
   * Listeners are kept and called in registration order; duplicates are allowed and are called
   * once per registration.
   */
  protected List<ClickListener> clickListeners = new ArrayList();
  protected List<ItemClickListener> itemClickListeners = new ArrayList();
  private String operationKey;
  
  public void addClickListener(ClickListener listener)
  {
    this.clickListeners.add(listener);
  }
  
  public void addItemClickListener(ItemClickListener listener)
  {
    this.itemClickListeners.add(listener);
  }
  
  @SimplePropertyAttribute
  @KSMethod
  public String getOperationKey()
  {
    return this.operationKey;
  }
  
  public void setOperationKey(String operationKey)
  {
    this.operationKey = operationKey;
  }
  
  public void click()
  {
    BeforeClickEvent e = new BeforeClickEvent(this);
    fireBeforeClick(e);
    if (!e.isCancel())
    {
      fireClick(e);
    }
  }
  
  private void fireBeforeClick(BeforeClickEvent e)
  {
    for (ClickListener l : this.clickListeners) {
      l.beforeClick(e);
    }
  }
  
  private void fireClick(ClickEvent e)
  {
    if (this.clickListeners != null) {
      for (ClickListener l : this.clickListeners) {
        l.click(e);
      }
    }
  }

@Override
public Object getBindingValue(BindingContext bctx) {
	  Object value = super.getBindingValue(bctx);
	  if(value==null){
		  return null;
	  }
	  else{
		  // String.split drops trailing empty parts: "a,b" gives [a, b], "a,," gives [a], and an
		  // empty string gives one empty element.
		  return value.toString().split(",");
		  }
	}
}
