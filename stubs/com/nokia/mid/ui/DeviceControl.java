// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the vibrator is a
// device feature, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void startVibra(int frequency, long duration)
   {
   }
}
