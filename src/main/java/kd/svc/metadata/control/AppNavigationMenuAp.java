/*
 * Describes the navigation menu control: tags its control map as "appnavigationmenu" and creates a
 * new AppNavigationMenu for runtime use.
 */
package kd.svc.metadata.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.svc.control.AppNavigationMenu;

public class AppNavigationMenuAp extends ControlAp<AppNavigationMenu> {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> ctl = super.createControl();
        // Runs after the base map is built, so it overrides any inherited "type" value.
        ctl.put("type", "appnavigationmenu");
        return ctl;
    }

    @Override
    protected AppNavigationMenu createRuntimeControl() {
        return new AppNavigationMenu();
    }
}
