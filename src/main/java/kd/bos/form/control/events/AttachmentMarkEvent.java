/*
 * Event object that carries an attachment's uid and its annotation text alongside the event
 * source. The constructor sets both values, the setters may replace them later, and the KSMethod
 * getters expose the source, uid and description to scripts.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public class AttachmentMarkEvent
  extends EventObject
{
  private static final long serialVersionUID = 1L;
  private String uid;
  private String description;
  
  /**
   * Both strings are stored as given, null included.
   */
  public AttachmentMarkEvent(Object source, String uid, String description)
  {
    super(source);
    this.uid = uid;
    this.description = description;
  }
  
  @Override
  @KSMethod
  public Object getSource()
  {
    return super.getSource();
  }
  

  /**
   * 附件uid
   */
  @KSMethod
  public String getUid()
  {
    return this.uid;
  }
  
  public void setUid(String uid)
  {
    this.uid = uid;
  }
  
  /**
   * 附件注解信息
   */
  @KSMethod
  public String getDescription()
  {
    return this.description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
}
