package it.brinotor;

import android.view.KeyEvent;
import android.view.View;

/**
 * What CommonBase needs of the main screen activities it drives.
 */
public interface MainActivityInterface {
    int getLayoutID();
    Class<? extends View> getMainViewCls();
    boolean superOnKeyDown(int keyCode, KeyEvent event);
    CommonBase getBase();
    void moveUgcObject(View v);
}
