/*
 * Event raised before attachments are uploaded. It holds the attachment maps about to be uploaded,
 * a cancel flag, a list of attachments to drop and a message, and listeners can read or replace
 * each of these through plain getters and setters.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeAttachmentUploadEvent
  extends EventObject
{
  /**
   * Starts false and changes only through setCancel.
   */
  private boolean cancel = false;
  private List<Map<String, Object>> sourceAttachments;
  /**
   * Starts as an empty list so callers can add to it without a null check.
   */
  private List<Map<String, Object>> cancelAttachments = new ArrayList(10);
  private String msg;
  
  public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments)
  {
    super(source);
    this.sourceAttachments = sourceAttachments;
  }
  
  public boolean isCancel()
  {
    return this.cancel;
  }
  
  public void setCancel(boolean cancel)
  {
    this.cancel = cancel;
  }
  
  public List<Map<String, Object>> getSourceAttachments()
  {
    return this.sourceAttachments;
  }
  
  public void setSourceAttachments(List<Map<String, Object>> sourceAttachments)
  {
    this.sourceAttachments = sourceAttachments;
  }
  
  public List<Map<String, Object>> getCancelAttachments()
  {
    return this.cancelAttachments;
  }
  
  public void setCancelAttachments(List<Map<String, Object>> cancelAttachments)
  {
    this.cancelAttachments = cancelAttachments;
  }
  
  public String getMsg()
  {
    return this.msg;
  }
  
  public void setMsg(String msg)
  {
    this.msg = msg;
  }
}
