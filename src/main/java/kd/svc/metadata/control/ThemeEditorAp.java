/*
 * Describes the theme editor control: the base control map gets type "themeeditor", and a new
 * ThemeEditor is created for runtime.
 */
package kd.svc.metadata.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.svc.control.ThemeEditor;

public class ThemeEditorAp extends ControlAp<ThemeEditor> {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> ctl = super.createControl();
        // Overrides any "type" the base map held.
        ctl.put("type", "themeeditor");
        return ctl;
    }

    @Override
    protected ThemeEditor createRuntimeControl() {
        return new ThemeEditor();
    }
}
