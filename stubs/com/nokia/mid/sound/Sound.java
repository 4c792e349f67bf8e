// Stand-in for the Nokia UI API (com.nokia.mid.sound), which no registry serves: the speaker is a
// device feature, so this plays nothing and is always stopped.
package com.nokia.mid.sound;

public class Sound
{
   public Sound(byte[] data, int type)
   {
   }

   public void play(int loop)
   {
   }

   /**
    * 1 is the stopped state.
    */
   public int getState()
   {
      return 1;
   }
}
