package view;

import android.view.View;

/** 作用于某个 View 的命令（无障碍动作等），返回是否已处理。 */
public interface ViewCommand {
    boolean perform(View view);
}
