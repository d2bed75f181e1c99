package kd.svc.control;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.control.Control;
import kd.bos.script.annotations.KSObject;

/**
 * 主题编辑界面容器。
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.svc.control.ThemeEditor")
public class ThemeEditor extends Control {

}
