package com.melsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * holds the body (given to init) and two side menus: the first other child is the left menu, the second the right menu.
 * A menu shows over the body, which moves aside by the menu's width; showing a shown menu closes it.
 */
public class SlidingMenuView extends FrameLayout {
    View body;
    View leftMenu;
    View rightMenu;

    public SlidingMenuView(Context context) {
        super(context);
    }

    public SlidingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(View body) {
        this.body = body;
        // Children after the body and the first two others are ignored. Menus already set are
        // kept, so a second init does not reassign them.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v == body)
                continue;
            if (leftMenu == null)
                leftMenu = v;
            else if (rightMenu == null)
                rightMenu = v;
        }
        // Both menus start hidden with the body in place.
        closeLeftMenu();
        closeRightMenu();
    }

    public boolean isLeftMenuShow() {
        return leftMenu != null && leftMenu.getVisibility() == View.VISIBLE;
    }

    public boolean isRightMenuShow() {
        return rightMenu != null && rightMenu.getVisibility() == View.VISIBLE;
    }

    public void showLeftMenu() {
        if (isLeftMenuShow()) {
            closeLeftMenu();
            return;
        }
        // Closing first matters: hide resets the body's translation, which would undo show if run
        // after it.
        closeRightMenu();
        // Direction 1 moves the body right by the left menu's width.
        show(leftMenu, 1);
    }

    public void showRightMenu() {
        if (isRightMenuShow()) {
            closeRightMenu();
            return;
        }
        closeLeftMenu();
        // Direction -1 moves the body left by the right menu's width.
        show(rightMenu, -1);
    }

    public void closeLeftMenu() {
        hide(leftMenu);
    }

    public void closeRightMenu() {
        hide(rightMenu);
    }

    private void show(View menu, int direction) {
        if (menu == null)
            return;
        menu.setVisibility(View.VISIBLE);
        // Drawn above the body.
        menu.bringToFront();
        // a menu hidden since init has not been laid out yet: measure it as the layout will
        measureChild(menu, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        if (body != null)
            body.setTranslationX(direction * menu.getMeasuredWidth());
    }

    private void hide(View menu) {
        if (menu == null)
            return;
        menu.setVisibility(View.GONE);
        // Hiding either menu puts the body back at 0.
        if (body != null)
            body.setTranslationX(0);
    }
}
