/*
 * Passes back and menu key presses to native code with the key code and its name, and returns true
 * to mark them handled; any other key returns false.
 */
package fm.fmsysapi;

import android.view.KeyEvent;

public class FmKeyCallback {
    public static boolean bInitKayDown=false;
    public static void afterInit(){
        bInitKayDown=true;
    }
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                onKeyDownCallBack(keyCode,"KEYCODE_BACK");
                return true;
            case KeyEvent.KEYCODE_MENU:
                onKeyDownCallBack(keyCode,"KEYCODE_MENU");
                return true;
        }

        return false;
    }
    native public static void onKeyDownCallBack(int k,String str);
}
