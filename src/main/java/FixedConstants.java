interface FixedConstants {
   /**
    * Fixed-point steps with 12 fractional bits, dividing 25 and 5 by 720.
    */
   int step25 = AudioResources.toFixed(25) / 720;
   int step5 = AudioResources.toFixed(5) / 720;
   int fixed25 = AudioResources.toFixed(25);
}
