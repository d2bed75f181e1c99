/*
 * Event whose payload is the map given at construction; getData returns that same map typed as
 * Object, so listeners cast it back.
 */
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

public class AppNavigationMenuEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> data;

    public AppNavigationMenuEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
