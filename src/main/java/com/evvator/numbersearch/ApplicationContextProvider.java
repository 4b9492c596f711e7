/*
 * Keeps the application context in a static field once the application is created, so code without
 * a Context of its own can reach it.
 */
package com.evvator.numbersearch;

import android.app.Application;
import android.content.Context;

public class ApplicationContextProvider extends Application
{
    // fields ---------------------------------------------------------------

    public static Context appContext;

    // public: --------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        ApplicationContextProvider.appContext = getApplicationContext();
    }
}
