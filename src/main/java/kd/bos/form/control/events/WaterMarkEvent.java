package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the listeners for the watermark texts of a picture control; they put them in the map.
 */
public class WaterMarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps the texts in the order put; all listeners share it, and a later put of
     * the same key replaces an earlier one.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public WaterMarkEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
