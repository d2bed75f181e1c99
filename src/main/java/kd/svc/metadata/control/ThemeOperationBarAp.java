/*
 * Describes the theme operation bar: its control map is tagged "themeoperationbar" and runtime
 * requests yield a new ThemeOperationBar.
 */
package kd.svc.metadata.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.svc.control.ThemeOperationBar;

public class ThemeOperationBarAp extends ControlAp<ThemeOperationBar> {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> ctl = super.createControl();
        // Written after super.createControl(), so this value wins over any inherited "type" entry.
        ctl.put("type", "themeoperationbar");
        return ctl;
    }

    @Override
    protected ThemeOperationBar createRuntimeControl() {
        return new ThemeOperationBar();
    }
}
