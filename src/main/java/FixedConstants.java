interface FixedConstants {
   /**
    * Fixed-point values with 12 fractional bits for the throwing event: the swing's limit and its
    * starting acceleration (25 and 5 divided by 720) and the thrown object's gravity.
    */
   int maxSwing = AudioResources.toFixed(25) / 720;
   int swingStartAccel = AudioResources.toFixed(5) / 720;
   int gravity = AudioResources.toFixed(25);
}
