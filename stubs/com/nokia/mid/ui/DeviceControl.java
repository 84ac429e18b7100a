package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * vibrator: each call is only counted, so that a run can tell the phone would have vibrated.
 */
public class DeviceControl {

   public static int vibraCount;

   public static void startVibra(int freq, long duration) {
      ++vibraCount;
   }
}
