/*
 * Subclass of BaseMainActivity with no behaviour of its own: onCreate runs the base setup and then
 * stores itself and its context in its own static fields, which hide the base fields.
 */
package com.pridaza.unityplugin;

import android.content.Context;
import android.os.Bundle;

public class MainActivity extends BaseMainActivity {

    private static Context myAppContext = null;
    private static MainActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        myAppContext = getApplicationContext();
    }

    public static int helloWorld() {
        return 132;
    }

}
