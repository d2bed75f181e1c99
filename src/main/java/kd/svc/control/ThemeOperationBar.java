/*
 * Lets server code drive the theme editor's operation bar: each of its three script-callable
 * methods forwards one argument to the same-named method of the client control under this
 * control's key, through IClientViewProxy.
 */
package kd.svc.control;

import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 主题编辑界面操作栏
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.svc.control.ThemeOperationBar")
public class ThemeOperationBar extends Control {

    /**
     * 初始化主题编辑界面操作栏中确认按钮状态
     *
     * @param args 主题名称、主题状态等参数。{"themeId":,"isShare":,"isDefault":}
     */
    @KSMethod
    public void initThemeInfo(Map<String, Object> args) {
        // A null map sends nothing to the client; a non-null map becomes the single argument of
        // the client's initThemeInfo call.
        if (args != null) {
            // 获取视图代理服务
            IClientViewProxy proxy = this.getView().<IClientViewProxy> getService(IClientViewProxy.class);
            // 调用前端控件的initThemeInfo方法
            proxy.invokeControlMethod(this.getKey(), "initThemeInfo", new Object[] {args});
        }
    }

    /**
     * 主题编辑界面更新主题id
     *
     * @param themeId 主题id
     */
    @KSMethod
    public void updateThemeId(Object themeId) {
        // A null id is dropped; any other object, of any type, is sent as the only argument of the
        // client's updateThemeId.
        if (themeId != null) {
            // 获取视图代理服务
            IClientViewProxy proxy = this.getView().<IClientViewProxy> getService(IClientViewProxy.class);
            // 调用前端控件的updateThemeId方法
            proxy.invokeControlMethod(this.getKey(), "updateThemeId", new Object[] {themeId});
        }
    }

    /**
     * 恢复主题默认样式
     */
    @KSMethod
    public void restoreToDefaultTheme(Map<String, Object> args) {
        // As in the other methods, a null args skips the client call entirely.
        if (args != null) {
            // 获取视图代理服务
            IClientViewProxy proxy = this.getView().<IClientViewProxy> getService(IClientViewProxy.class);
            // 调用前端控件的restoreToDefaultTheme方法
            proxy.invokeControlMethod(this.getKey(), "restoreToDefaultTheme", new Object[] {args});
        }
    }

}
