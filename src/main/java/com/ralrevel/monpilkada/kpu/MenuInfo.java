/*
 * Shows the help screen by inflating the menu_info layout; it keeps no state and handles no input.
 */
package com.ralrevel.monpilkada.kpu;

import android.app.Activity;
import android.os.Bundle;

/** Help screen: how to use the app. */
public class MenuInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_info);
    }
}
