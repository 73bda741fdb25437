/**
 * Static sound preferences with defaults: all formats enabled, volume level 2, channel count 2.
 */
final class AudioSettings {
   static boolean soundEnabled = true;
   static int volumeLevel = 2;
   static boolean midiEnabled = true;
   static boolean wavEnabled = true;
   static boolean amrEnabled = true;
   static int maxChannels = 2;
   static boolean mp3Enabled = true;
}
