package unnamed;

/**
 * The offence's court spots, as seen by a team attacking the basket at +x. Each spot lies on a
 * circle through the basket, 4.0 in radius, on the court side of it: spot 0 under the basket,
 * 1 and 2 the low posts, 3 and 4 the wings, 5 and 6 the top of the key.
 */
public final class Angles {
   // x offsets from the basket along the court, in circle radii.
   private static final int[] spotX = {
            0, -19195, -19195, -65536, -65536, -111877, -111877
        };
   // z offsets across the court, in circle radii.
   private static final int[] spotZ = {
            0, 45945, -45945, 65536, -65536, 45945, -45945
        };
   private static final int RADIUS = 262144;

   public static final void toVector(int spot, Vec3 out) {
      // Spot 3 gives x = 833867 + fixedMul(-65536, 262144) = 833867 - 262144 = 571723 and z =
      // 262144. The offsets are for the +x basket only, and spot must be 0 to 6.
      out.set(833867 + GameEngine.fixedMul(spotX[spot], RADIUS), 0, GameEngine.fixedMul(spotZ[spot], RADIUS));
   }

   public static final int spotCount() {
      // Both tables hold seven spots, so spotCount is 7.
      return spotZ.length;
   }

   // The squared radius (1.0) within which a player counts as standing on its spot.
   public static final int arrivalRadiusSq() {
      return 65536;
   }
}
