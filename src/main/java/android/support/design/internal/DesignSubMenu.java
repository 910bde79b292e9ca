package android.support.design.internal;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;

/**
 * Sub-menu used by DesignMenu; it passes item changes on to the menu returned by getParentMenu().
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DesignSubMenu extends SubMenuBuilder {
    public DesignSubMenu(Context context, DesignMenu parentMenu, MenuItemImpl item) {
        super(context, parentMenu, item);
    }

    @Override
    public void onItemsChanged(boolean structureChanged) {
        // Handles the change here first, then repeats it with the same structureChanged flag on
        // the menu from getParentMenu().
        super.onItemsChanged(structureChanged);
        ((MenuBuilder) this.getParentMenu()).onItemsChanged(structureChanged);
    }
}
