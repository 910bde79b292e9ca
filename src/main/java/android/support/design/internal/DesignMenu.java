package android.support.design.internal;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.support.v7.view.menu.h;
import android.support.v7.view.menu.j;
import android.view.SubMenu;

/**
 * Menu whose sub-menus are DesignSubMenu instances, created with this menu and their own item.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DesignMenu extends h {
    public DesignMenu(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // The item is cast to j without a check; the sub-menu is built for this menu and that
        // item, then passed to item.a.
        j item = (j) this.addInternal(group, id, categoryOrder, title);
        DesignSubMenu subMenu = new DesignSubMenu(this.getContext(), this, item);
        item.a(subMenu);
        return subMenu;
    }
}
