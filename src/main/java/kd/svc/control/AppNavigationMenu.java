package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;

/**
 * <h1>头部导航栏多选控件</h1>
 *
 * <pre>
 * 	<code>
 * 	//获取导航控件代理类
 *  AppNavigationMenu appNavigationMenu = 	this.getView().getControl("appnavigationmenu");
 *  //设置我的应用数据
 *	List<Map<String, Object>> data = new ArrayList<>();
 *	Map<String, Object> userMap = new HashMap<>();
 *	userMap.put("userId", DynamicObject);		// 用户id
 *	userMap.put("userName", String);			// 用户名称
 *	userMap.put("userSchoolName", string);		// 学校名称
 *	userMap.put("userPicture", string);			// 用户头像路径
 *	userMap.put("userSchoolPicture", string);	// 学校头像路径
 *	data.add(userMap);
 *	appNavigationMenu.setMyAppData(data);
 *
 *	//设置快速访问数据
 *	List<Map<String, Object>> accessList = new ArrayList<>();
 *	Map<String, Object> accessMap01 = new HashMap<>();
 *	accessMap01.put("id", string); 			// 图标的id
 *	accessMap01.put("picture", string); 	// 图标的路径
 *	accessMap01.put("isFavorite", boolean); // 是否收藏过含有收藏功能的菜单
 *	accessMap01.put("appName", string); 	// 图标的标题
 *	accessMap01.put("style", string); 		// 图标的style //栗子：background: #3538e6
 *	accessMap01.put("isCustom", string); 	// 是否自定义 【y:是】
 *	accessList.add(accessMap01);
 *	appNavigationMenu.setRecentlyUsed(accessList);
 *
 *	//设置收藏数据
 *	List<Map<String, Object>> favoriteList = new ArrayList<>();
 *	Map<String, Object> favoriteMap01 = new HashMap<>();
 *	favoriteMap01.put("id", string); 			// 收藏项的id
 *	favoriteMap01.put("picture", string); 		// 收藏项的路径
 *	favoriteMap01.put("isFavorite", boolean); 	// 是否收藏过含有收藏功能的菜单
 *	favoriteMap01.put("favoriteId", string); 	// 收藏表单的id，该值为空，就表示该表单是不能收藏的
 *	favoriteMap01.put("appName", string); 		// 收藏项的标题
 *	favoriteMap01.put("style", string); 		// 收藏项的style //栗子：background: #3538e6
 *	favoriteMap01.put("isCustom", string); 		// 是否自定义
 *	favoriteList.add(favoriteMap01);
 *	appNavigationMenu.setFavoriteData(favoriteList);
 *
 *	//设置我的应用数据
 *	List<Map<String, Object>> appList = new ArrayList<>();
 *	Map<String, Object> appMap01 = new HashMap<>();
 *	appMap01.put("id", string); 			// 我的应用项的id
 *	appMap01.put("picture", string); 	// 我的应用项的路径
 *	appMap01.put("isFavorite", boolean);// 是否收藏过含有收藏功能的菜单
 *	appMap01.put("favoriteId", string); // 收藏表单的id，该值为空，就表示该表单是不能收藏的
 *	appMap01.put("appName", string); 	// 我的应用项的标题
 *	appMap01.put("style", string); 		// 我的应用项的style //栗子：background: #3538e6
 *	appMap01.put("isCustom", string); 	// 是否自定义
 *	appList.add(appMap01);
 *	appNavigationMenu.setRecentlyUsed(appList);
 *
 *
 *	//获取监听事件
 *
 *	//点击我的应用的选项
 *	appNavigationMenu.addAppNavigationMenuListener(new AppNavigationMenuListener() {
 *	//appItemClick	我的应用的点击事件
 *			@Override
 *			public void appItemClick(AppNavigationMenuEvent args) {
 *				// 栗子：
 *				Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *			}
 *
 *		//点击云桥模块的触发事件
 *		@Override
 *		public void menuClick(AppNavigationMenuEvent args) {
 *			// 栗子：
 *			Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *		}
 *
 *		//在快速访问上点击选择按钮
 *		@Override
 *		public void cloudOrderChange(AppNavigationMenuEvent args) {
 *			// 栗子：
 *			Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *		}
 *
 *		//我的应用中里面拖拽事件
 *		@Override
 *		public void appOrderChange(AppNavigationMenuEvent args) {
 *			// 栗子：
 *			Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *		}
 *
 *		//收藏中里面拖拽事件
 *		@Override
 *		public void favoriteOrderChange(AppNavigationMenuEvent args) {
 *			// 栗子：
 *			Map<String, Object> eventData = (Map<String, Object>) args.getData();
 *		}
 *
 *
 *		//添加收藏事件
 *		@Override
 *		public void addFavorite(AppNavigationMenuEvent args) {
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
@DataEntityTypeAttribute(name = "kd.svc.control.AppNavigationMenu")
public class AppNavigationMenu extends Control {

	// 事件处理对象
	protected List<AppNavigationMenuListener> appNavigationMenuListener = new ArrayList<AppNavigationMenuListener>();

	/**
	 * <h1>设置我的应用数据 <br/>
	 * {"userId": ,"userName": "1111", <br/>
	 * "userSchoolName": "1111111", <br/>
	 * "userPicture": "http://localhost:8090/kdfile/avatar/phone.png?",
	 * "userSchoolPicture": "http://localhost:8090/kdfile/shool/card_bg.png"}
	 */
	@KSMethod
	public void setMyAppData(List<Map<String, Object>> data) {
		// A null list sends nothing to the client, so whatever the client already shows stays as
		// it is.
		if (data != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setMyAppData方法
			proxy.invokeControlMethod(this.getKey(), "setMyAppData", new Object[] { data });
		}
	}

	/***
	 *
	 * 设置收藏的数据 if (key == "click"){ //收藏项的点击事件 value: callback }
	 *
	 **/
	@KSMethod
	public void setFavoriteData(List<Map<String, Object>> data) {
		// A null list is ignored, so no client call is made.
		if (data != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setFavoriteData方法
			proxy.invokeControlMethod(this.getKey(), "setFavoriteData", new Object[] { data });
		}
	}

	/***
	 *
	 * 设置快速访问数据
	 *
	 * if (key == "click"){ //快速访问项的点击事件 value: data }
	 *
	 * if (key == "optionClick"){ //快速访问项的(+)的点击事件 value: data }
	 *
	 **/
	@KSMethod
	public void setRecentlyUsed(List<Map<String, Object>> data) {
		// A null list is ignored. This method sends data under the client method name
		// "setRecentlyUsed".
		if (data != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setRecentlyUsed方法
			proxy.invokeControlMethod(this.getKey(), "setRecentlyUsed", new Object[] { data });
		}
	}

	// 添加监听事件
	@KSMethod
	public void addAppNavigationMenuListener(AppNavigationMenuListener listener) {
		// Listeners are kept in the order they are added, and the same listener added twice gets
		// every event twice.
		this.appNavigationMenuListener.add(listener);
	}

	// 添加收藏的事件
	public void addFavorite(Map<String, Object> data) {
		// Every event method below builds one event object and passes that same object to each
		// listener in the order they were added.
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		// An exception from one listener stops the loop, so the listeners after it do not receive
		// the event.
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.addFavorite(appNavigationMenuEvent);
		}
	}

	// 收藏或快速访问的点击
	public void favoriteItemClick(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.favoriteItemClick(appNavigationMenuEvent);
		}
	}

	// 我的应用的点击
	public void appItemClick(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.appItemClick(appNavigationMenuEvent);
		}
	}

	// 云桥模块的点击
	public void menuClick(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.menuClick(appNavigationMenuEvent);
		}
	}

	// 在快速访问上点击选择按钮
	public void cloudOrderChange(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.cloudOrderChange(appNavigationMenuEvent);
		}
	}

	// 我的应用中拖拽事件
	public void appOrderChange(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.appOrderChange(appNavigationMenuEvent);
		}
	}

	// 收藏中拖拽事件
	public void favoriteOrderChange(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.favoriteOrderChange(appNavigationMenuEvent);
		}
	}

	// 云桥模块获取数据事件
	public void getMenuData(Map<String, Object> data) {
		// Listeners answer this event, which is raised from the client, by calling setMenuData.
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.getMenuData(appNavigationMenuEvent);
		}
	}

	// 设置云桥模块的数据
	@KSMethod
	public void setMenuData(List<Map<String, Object>> data) {
		if (data != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setMenuData方法
			proxy.invokeControlMethod(this.getKey(), "setMenuData", new Object[] { data });
		}
	}

	// 搜索的事件
	public void getSearchResult(Map<String, Object> data) {
		// Listeners answer this event by calling setSearchResult.
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.getSearchResult(appNavigationMenuEvent);
		}
	}

	// 设置搜索的数据
	@KSMethod
	public void setSearchResult(Map<String, Object> args) {
		// Unlike the other setters, this one takes a single map instead of a list; a null map
		// sends nothing.
		if (args != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setSearchResult方法
			proxy.invokeControlMethod(this.getKey(), "setSearchResult", new Object[] { args });
		}
	}

	// 设置App中模块的数据
	@KSMethod
	public void setRecentlyUsedMenuData(List<Map<String, Object>> args) {
		// A null list is ignored, so no client call is made.
		if (args != null) {
			// 获取视图代理服务
			IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
			// 调用前端控件的setRecentlyUsedMenuData方法
			proxy.invokeControlMethod(this.getKey(), "setRecentlyUsedMenuData", new Object[] { args });
		}
	}

	// app的模块点击的事件
	public void menuItemClick(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.menuItemClick(appNavigationMenuEvent);
		}
	}

	// 获取常用数据的事件
	public void getFrequentData() {
		// This event carries no data, so getData() on it gives null.
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, null);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.getFrequentData(appNavigationMenuEvent);
		}
	}

	// 收藏中拖拽排序事件
	public void favoriteReOrder(Map<String, Object> data) {
		AppNavigationMenuEvent appNavigationMenuEvent = new AppNavigationMenuEvent(this, data);
		for (AppNavigationMenuListener listener : appNavigationMenuListener) {
			listener.favoriteReOrder(appNavigationMenuEvent);
		}
	}

}
