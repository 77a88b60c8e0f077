/*
 * Application subclass that, unless developer mode is on, broadcasts an AutoStartService intent
 * once when the app process starts.
 */
package com.ralrevel.monpilkada.kpu.library;

import android.app.Application;
import android.content.Intent;

public class AppData extends Application {
   public static final boolean DEVELOPER_MODE = false;

   @Override
   public void onCreate() {


      super.onCreate();
      // Kickoff application
      System.out.println("AppData started");
      // Compile-time constant false, so this branch always runs.
      if(!DEVELOPER_MODE) {
         try {
            sendBroadcast(new Intent("AutoStartService"));
         } catch (Exception e) {
         }
      }

   }

}
