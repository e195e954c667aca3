/*
 * Maps framework menu items to compatibility wrappers, reusing one wrapper per MenuItemImpl
 * through a cache that is created on first use. Items of other types, and every SubMenu, are
 * returned unchanged. The remove methods drop cache entries whose keys match a group or item id,
 * and clearCache empties both maps.
 */
package view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuItemWrapperICS;

import app.collections.MapBase;

abstract class MenuWrapper {
    private MapBase itemCache;
    private MapBase subMenuCache;
    final Context context;

    MenuWrapper(Context context) {
        this.context = context;
    } // 构造器

    final MenuItem wrapMenuItem(MenuItem actual) {
        if (actual instanceof MenuItemImpl) {
            MenuItemImpl actual2 = (MenuItemImpl) actual;
            if (this.itemCache == null) {
                this.itemCache = new MapBase();
            }

            // The lookup is keyed by the original item. On a miss a MenuItemWrapperICS is created
            // and stored, so later calls with the same item return the same wrapper.
            MenuItem wrapped = (MenuItem) this.itemCache.get(actual);
            if (wrapped == null) {
                wrapped = new MenuItemWrapperICS(this.context, actual2);
                this.itemCache.put(actual2, wrapped);
            }

            return wrapped;
        } else {
            return actual;
        }
    } // wrapMenuItem

    final SubMenu wrapSubMenu(SubMenu actual) {
        return actual;
    } // wrapSubMenu

    final void clearCache() {
        if (this.itemCache != null) {
            this.itemCache.clear();
        }

        if (this.subMenuCache != null) {
            this.subMenuCache.clear();
        }

    } // clearCache

    final void removeByGroupId(int groupId) {
        if (this.itemCache == null) {
            return;
        }

        // Stepping i back after removeAt checks index i again, since the loop relies on later
        // entries moving down into the removed slot.
        for (int i = 0; i < this.itemCache.size(); ++i) {
            MenuItemImpl item = (MenuItemImpl) this.itemCache.keyAt(i);
            if (item.getGroupId() == groupId) {
                this.itemCache.removeAt(i);
                --i;
            }
        }

    } // removeByGroupId

    final void removeById(int id) {
        if (this.itemCache == null) {
            return;
        }

        // Stops at the first match, so only one entry with that id is removed even if several
        // exist.
        for (int i = 0; i < this.itemCache.size(); ++i) {
            MenuItemImpl item = (MenuItemImpl) this.itemCache.keyAt(i);
            if (item.getItemId() == id) {
                this.itemCache.removeAt(i);
                break;
            }
        }

    } // removeById

} // MenuWrapper
