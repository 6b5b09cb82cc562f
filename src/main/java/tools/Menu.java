/*
 * Subclass of MyMenu that adds nothing; its single constructor lets layouts inflate it with
 * attributes.
 */
package tools;

import android.content.Context;
import android.util.AttributeSet;

import com.my.MyMenu;

/**
 * 设置页的一行，即 com.my.MyMenu。
 */
public class Menu extends MyMenu {

    public Menu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
