/*
 * Asked for a picture control's watermark texts, which it adds to the event map.
 */
package kd.bos.form.control.events;

public interface WaterMarkListener {

    void getWaterMarkInfos(WaterMarkEvent evt);
}
