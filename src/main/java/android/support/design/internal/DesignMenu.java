package android.support.design.internal;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;

/**
 * Menu whose sub-menus are DesignSubMenu instances, created with this menu and their own item.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DesignMenu extends MenuBuilder {
    public DesignMenu(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // The item is cast to MenuItemImpl without a check; the sub-menu is built for this menu and that
        // item, then passed to item.setSubMenu.
        MenuItemImpl item = (MenuItemImpl) this.addInternal(group, id, categoryOrder, title);
        DesignSubMenu subMenu = new DesignSubMenu(this.getContext(), this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }
}
