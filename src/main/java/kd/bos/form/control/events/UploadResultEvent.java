/*
 * Event carrying per-attachment upload result maps for a source; the list is set at construction
 * and has no setter.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class UploadResultEvent
  extends EventObject
{
  private static final long serialVersionUID = -7685069351772954669L;
  private List<Map<String, Object>> attachResultInfo;
  
  public UploadResultEvent(Object source, List<Map<String, Object>> attachResultInfo)
  {
    super(source);
    // The reference is kept as passed, so later changes to that list show through the getter.
    this.attachResultInfo = attachResultInfo;
  }
  
  public List<Map<String, Object>> getAttachResultInfo()
  {
    return this.attachResultInfo;
  }
}
