/*
 * Tests the home-page controls of the demo_bill form in two ways. Through Host, JSON requests are
 * sent as the client sends them: first an open request, then control-method calls by key, each
 * answered with the JSON of the client actions it queued. Directly, a FormView from Forms.open
 * gets listeners added, its control methods called and its client's queued actions read. Host.boot
 * runs once before any test, so every Host and form in the class shares it.
 */
package kd.svc.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;
import kd.svc.metadata.control.AppNavigationMenuAp;
import kd.svc.metadata.control.HomePageSideBarAp;
import kd.svc.metadata.control.ThemeEditorAp;
import kd.svc.metadata.control.ThemeOperationBarAp;

class HomePageControlsTest {

    /**
     * JUnit runs this once before all tests of the class, and needs it static under its default
     * per-method lifecycle.
     */
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Each list setter called with one item must answer with exactly one invokeControlMethod
     * action echoing its name and argument; called with null, it must answer with an empty action
     * list.
     */
    @Test
    void navigationMenuSettersQueueTheirClientMethodAndNullQueuesNothing() {
        Host host = new Host();
        // Opens demo_bill on this host before any control call; the open reply is not checked.
        host.handle("{\"open\":\"demo_bill\"}");
        String[] setters = {"setMyAppData", "setFavoriteData", "setRecentlyUsed", "setMenuData", "setRecentlyUsedMenuData"};
        for (String setter : setters) {
            // The exact match, then the empty reply to the null call that follows, show that each
            // reply carries only the actions of its own request.
            assertEquals("{\"actions\":[{\"action\":\"invokeControlMethod\",\"key\":\"appnavigationmenu\",\"method\":\"" + setter
                    + "\",\"args\":[[{\"id\":\"a1\"}]]}]}",
                    host.handle("{\"key\":\"appnavigationmenu\",\"method\":\"" + setter + "\",\"args\":[[{\"id\":\"a1\"}]]}"));
            assertEquals("{\"actions\":[]}", host.handle("{\"key\":\"appnavigationmenu\",\"method\":\"" + setter + "\",\"args\":[null]}"));
        }
        // setSearchResult takes an object rather than a list, and only the part of the reply
        // naming it and its argument is checked.
        assertTrue(host.handle("{\"key\":\"appnavigationmenu\",\"method\":\"setSearchResult\",\"args\":[{\"q\":\"x\"}]}")
                .contains("\"method\":\"setSearchResult\",\"args\":[{\"q\":\"x\"}]"));
        assertEquals("{\"actions\":[]}", host.handle("{\"key\":\"appnavigationmenu\",\"method\":\"setSearchResult\",\"args\":[null]}"));
    }

    /**
     * Two listeners are added to one menu; four menu calls are then made and the listener calls
     * and queued actions are checked.
     */
    @Test
    void navigationMenuEventsReachEveryListenerInOrderAndGetMenuDataIsAnswered() {
        FormView view = Forms.open(Host.DEMO_BILL);
        AppNavigationMenu menu = view.getControl("appnavigationmenu");
        List<String> heard = new ArrayList<>();
        menu.addAppNavigationMenuListener(new AppNavigationMenuListener() {
            @Override
            public void getMenuData(AppNavigationMenuEvent evt) {
                heard.add("first:" + evt.getData());
                ((AppNavigationMenu) evt.getSource()).setMenuData(List.of(Map.of("id", "m1")));
            }

            @Override
            public void getFrequentData(AppNavigationMenuEvent evt) {
                heard.add("frequent:" + evt.getData());
            }

            @Override
            public void favoriteReOrder(AppNavigationMenuEvent evt) {
                heard.add("reorder:" + evt.getData());
            }
        });
        // This listener overrides only getMenuData, so the menu's other events reach only the
        // first listener.
        menu.addAppNavigationMenuListener(new AppNavigationMenuListener() {
            @Override
            public void getMenuData(AppNavigationMenuEvent evt) {
                heard.add("second:" + evt.getData());
            }
        });
        menu.getMenuData(Map.of("cloud", "c1"));
        menu.getFrequentData();
        menu.favoriteReOrder(Map.of("from", 1));
        // addFavorite is overridden by neither listener; the expected list and the single action
        // show it adds no entry and queues nothing.
        menu.addFavorite(Map.of("id", "a"));
        // getFrequentData takes no argument, so its event carries null data, giving
        // "frequent:null".
        assertEquals(List.of("first:{cloud=c1}", "second:{cloud=c1}", "frequent:null", "reorder:{from=1}"), heard);
        List<Map<String, Object>> actions = view.getClient().getActions();
        assertEquals(1, actions.size());
        assertEquals("setMenuData", actions.get(0).get("method"));
        // args lists the call's arguments, so the one menu list is wrapped in an outer list.
        assertEquals(List.of(List.of(Map.of("id", "m1"))), actions.get(0).get("args"));
    }

    @Test
    void sideBarClickReachesTheListenersWithItsData() {
        HomePageSideBar bar = Forms.open(Host.DEMO_BILL).getControl("homepagesidebar");
        List<Object> heard = new ArrayList<>();
        // Each anonymous listener keeps its own copy of name, so the two record different
        // prefixes.
        for (String name : new String[] {"first", "second"}) {
            bar.addHomePageSideBarListener(new HomePageSideBarListener() {
                @Override
                public void homePageSideBarclick(HomePageSideBarEvent evt) {
                    heard.add(name + ":" + evt.getData());
                }
            });
        }
        bar.click(Map.of("item", "home"));
        assertEquals(List.of("first:{item=home}", "second:{item=home}"), heard);
    }

    @Test
    void themeOperationBarQueuesItsClientMethodsAndNullSendsNothing() {
        Host host = new Host();
        host.handle("{\"open\":\"demo_bill\"}");
        assertTrue(host.handle("{\"key\":\"themeoperationbar\",\"method\":\"initThemeInfo\",\"args\":[{\"themeId\":\"t1\"}]}")
                .contains("\"method\":\"initThemeInfo\",\"args\":[{\"themeId\":\"t1\"}]"));
        assertTrue(host.handle("{\"key\":\"themeoperationbar\",\"method\":\"updateThemeId\",\"args\":[\"t2\"]}")
                .contains("\"method\":\"updateThemeId\",\"args\":[\"t2\"]"));
        // Called with an empty object; only the method name is checked in the reply.
        assertTrue(host.handle("{\"key\":\"themeoperationbar\",\"method\":\"restoreToDefaultTheme\",\"args\":[{}]}")
                .contains("\"method\":\"restoreToDefaultTheme\""));
        // Null sent to any of the three methods must queue no action.
        for (String method : new String[] {"initThemeInfo", "updateThemeId", "restoreToDefaultTheme"}) {
            assertEquals("{\"actions\":[]}", host.handle("{\"key\":\"themeoperationbar\",\"method\":\"" + method + "\",\"args\":[null]}"));
        }
    }

    /**
     * For each designer class, the test checks the control map it builds, the class of the runtime
     * control it gives, and the control the view holds under the same key.
     */
    @Test
    void designerClassesDescribeTheirTypeAndGiveTheControlThatTheViewHolds() {
        FormView view = Forms.open(Host.DEMO_BILL);
        Object[][] cases = {
            {new AppNavigationMenuAp(), "appnavigationmenu", AppNavigationMenu.class},
            {new HomePageSideBarAp(), "homepagesidebar", HomePageSideBar.class},
            {new ThemeEditorAp(), "themeeditor", ThemeEditor.class},
            {new ThemeOperationBarAp(), "themeoperationbar", ThemeOperationBar.class}};
        for (Object[] c : cases) {
            kd.bos.metadata.form.ControlAp<?> ap = (kd.bos.metadata.form.ControlAp<?>) c[0];
            // A key unlike the type name shows that the map's id comes from setKey while its type
            // comes from the class.
            ap.setKey("k");
            Map<String, Object> ctl = ap.createControl();
            assertEquals(c[1], ctl.get("type"));
            assertEquals("k", ctl.get("id"));
            assertInstanceOf((Class<?>) c[2], ap.buildRuntimeControl());
            // demo_bill holds each of these controls under a key equal to its type name.
            assertInstanceOf((Class<?>) c[2], view.getControl((String) c[1]));
        }
    }
}
