package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.control.Control;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

/**
 * <h1>首页侧边栏控件</h1>
 *
 * <pre>
 * 	<code>
 * 	// 获取侧边栏控件代理类
 *  HomePageSideBar homePageSideBar = this.getView().getControl("homePageSideBar");
 *  // 获取监听事件
 *	homePageSideBar.addHomePageSideBarListener(new HomePageSideBarListener() {
 *	// click 点击首页模块的点击事件
 *	@Override
 *	public void homePageSideBarclick(HomePageSideBarEvent args) {
 *			// 栗子：
 *			Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *		}
 *	});
 * 	</code>
 * </pre>
 *
 *
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.svc.control.HomePageSideBar")
public class HomePageSideBar extends Control {

	// 事件处理对象
	protected List<HomePageSideBarListener> homePageSideBarListener = new ArrayList<HomePageSideBarListener>();

	// 添加监听事件
	@KSMethod
	public void addHomePageSideBarListener(HomePageSideBarListener listener) {
		// Listeners are called in the order they are added, and the same listener added twice gets
		// each click twice.
		this.homePageSideBarListener.add(listener);
	}

	/**
	 * Passes the click data to every listener through its homePageSideBarclick method, in the
	 * order they were added; if one listener throws, the rest are skipped.
	 */
	public void click(Map<String, Object> data) {
		HomePageSideBarEvent homePageSideBarEvent = new HomePageSideBarEvent(this, data);
		for (HomePageSideBarListener listener : homePageSideBarListener) {
			listener.homePageSideBarclick(homePageSideBarEvent);
		}
	}
}
