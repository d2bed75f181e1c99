/*
 * Single sidebar-click callback; its empty default lets implementers ignore it.
 */
package kd.svc.control.events;

public interface HomePageSideBarListener {
    public default void homePageSideBarclick(HomePageSideBarEvent evt) {
    }
}
