/*
 * Describes the home-page sidebar control: its control map is tagged "homepagesidebar" and each
 * runtime request returns a new HomePageSideBar.
 */
package kd.svc.metadata.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.svc.control.HomePageSideBar;

public class HomePageSideBarAp extends ControlAp<HomePageSideBar> {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> ctl = super.createControl();
        ctl.put("type", "homepagesidebar");
        return ctl;
    }

    @Override
    protected HomePageSideBar createRuntimeControl() {
        // Each call gives a new instance; nothing is cached or shared between calls.
        return new HomePageSideBar();
    }
}
