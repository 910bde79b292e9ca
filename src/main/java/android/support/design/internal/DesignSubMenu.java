package android.support.design.internal;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.support.v7.view.menu.h;
import android.support.v7.view.menu.j;
import android.support.v7.view.menu.u;

/**
 * Sub-menu used by DesignMenu; it passes item changes on to the menu returned by a().
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DesignSubMenu extends u {
    public DesignSubMenu(Context context, DesignMenu parentMenu, j item) {
        super(context, parentMenu, item);
    }

    @Override
    public void onItemsChanged(boolean structureChanged) {
        // Handles the change here first, then repeats it with the same structureChanged flag on
        // the menu from a().
        super.onItemsChanged(structureChanged);
        ((h) this.a()).onItemsChanged(structureChanged);
    }
}
