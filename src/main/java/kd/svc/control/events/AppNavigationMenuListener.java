/*
 * Callback interface for navigation-menu events. All twelve methods are empty defaults that take
 * an AppNavigationMenuEvent, so an implementer overrides only the callbacks it handles, and the
 * rest do nothing.
 */
package kd.svc.control.events;

public interface AppNavigationMenuListener {
    public default void addFavorite(AppNavigationMenuEvent evt) {
    }

    public default void favoriteItemClick(AppNavigationMenuEvent evt) {
    }

    public default void appItemClick(AppNavigationMenuEvent evt) {
    }

    public default void menuClick(AppNavigationMenuEvent evt) {
    }

    public default void cloudOrderChange(AppNavigationMenuEvent evt) {
    }

    public default void appOrderChange(AppNavigationMenuEvent evt) {
    }

    public default void favoriteOrderChange(AppNavigationMenuEvent evt) {
    }

    /**
     * Returns nothing, so a handler can answer only through the event object or other state it can
     * reach.
     */
    public default void getMenuData(AppNavigationMenuEvent evt) {
    }

    public default void getSearchResult(AppNavigationMenuEvent evt) {
    }

    public default void menuItemClick(AppNavigationMenuEvent evt) {
    }

    public default void getFrequentData(AppNavigationMenuEvent evt) {
    }

    public default void favoriteReOrder(AppNavigationMenuEvent evt) {
    }
}
