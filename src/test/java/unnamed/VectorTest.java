package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VectorTest {
   /**
    * Values are 16.16 fixed point, so ONE is 1.0.
    */
   private static final int ONE = 65536;

   @Test
   public void normalizeGivesTheOldLengthAndLeavesZeroAlone() {
      Vec3 v = new Vec3(3 * ONE, 0, -4 * ONE);
      assertEquals(5 * ONE, v.normalize(), 16);
      // Worked: 3/5 of 65536 is 39321.6 and 4/5 is 52428.8, so the unit vector truncates to 39321
      // and -52428.
      assertEquals(39321, v.x, 16);
      assertEquals(-52428, v.z, 16);
      assertEquals(ONE, v.lengthSquared(), 64);
      Vec3 zero = new Vec3();
      // A zero vector returns length 0 and stays zero rather than being divided by.
      assertEquals(0, zero.normalize());
      assertEquals(0, zero.x | zero.y | zero.z);
   }

   @Test
   public void dotAndTheTwoDimensionalCross() {
      // Worked: 1*3 + 2*4 + 0*9 = 11.
      assertEquals(11 * ONE, Vec3.dot(new Vec3(ONE, 2 * ONE, 0), new Vec3(3 * ONE, 4 * ONE, 9 * ONE)) - 0);
      // cross reads the x/y slots only: z is ignored, and the sign tells the turn.
      assertEquals(ONE, Vec3.cross(new Vec3(ONE, 0, 5 * ONE), new Vec3(0, ONE, 0)));
      // Swapping the operands flips the sign: 0*0 - 1*1 = -1.
      assertEquals(-ONE, Vec3.cross(new Vec3(0, ONE, 0), new Vec3(ONE, 0, 0)));
   }

   @Test
   public void interceptFindsTwoRootsOneOrNone() {
      int[] out = new int[3];
      // A mover 10 away running at 1 across the line; the ball flies at 2: two meetings, one in
      // the past.
      assertTrue(Physics.intercept(new Vec3(10 * ONE, 0, 0), new Vec3(0, 0, ONE), new Vec3(), 2 * ONE, out));
      // out[0] holds the number of roots, and out[1] and out[2] hold the times, the smaller first.
      // Here 100 + t*t = (2t)^2 gives t = ±10/√3, about ±5.77.
      assertEquals(2, out[0]);
      double t = 10 / Math.sqrt(3);
      assertEquals(-t, out[1] / 65536.0, 0.01);
      assertEquals(t, out[2] / 65536.0, 0.01);
      // As fast as the ball and running straight at it: one meeting, halfway.
      assertTrue(Physics.intercept(new Vec3(10 * ONE, 0, 0), new Vec3(-2 * ONE, 0, 0), new Vec3(), 2 * ONE, out));
      assertEquals(1, out[0]);
      // Equal speeds leave a linear equation: 10 - 2t = 2t, so t = 2.5. In the next case, 10 + 3t
      // = 2t gives t = -10, which lies only in the past.
      assertEquals(2.5, out[1] / 65536.0, 0.01);
      // Faster than the ball and running away: they only met in the past.
      assertFalse(Physics.intercept(new Vec3(10 * ONE, 0, 0), new Vec3(3 * ONE, 0, 0), new Vec3(), 2 * ONE, out));
      // Faster than the ball and running past at a distance: never.
      assertFalse(Physics.intercept(new Vec3(0, 0, 10 * ONE), new Vec3(ONE, 0, 0), new Vec3(), ONE >> 2, out));
      // 100 + t*t = t*t/16 has no root, and the root count is set to 0.
      assertEquals(0, out[0]);
   }

   @Test
   public void distanceAlongFindsTheFootBesideOrBehind() {
      Vec3 foot = new Vec3();
      Vec3 origin = new Vec3(ONE, 0, ONE);
      Vec3 dir = new Vec3(ONE, 0, 0);
      assertEquals(3 * ONE, Physics.distanceAlong(new Vec3(4 * ONE, 0, -2 * ONE), origin, dir, foot));
      // Worked: 4 - 1 = 3 along x from the origin, and the foot keeps the origin's z of 1.
      assertEquals(4 * ONE, foot.x);
      assertEquals(ONE, foot.z);
      // Behind the origin the distance goes negative: -1 - 1 = -2.
      assertEquals(-2 * ONE, Physics.distanceAlong(new Vec3(-ONE, 0, 7 * ONE), origin, dir, foot));
      assertEquals(-ONE, foot.x);
   }

   @Test
   public void sectorsAroundTheBasketMirrorWithDirection() {
      // dir is from the basket out to the player, x and z in the x/y slots.
      assertEquals(2, Physics.sectorOf(new Vec3(-ONE, 0, 0), true));
      // The flag mirrors x: (-ONE, 0) with true and (ONE, 0) with false fall in the same sector.
      assertEquals(2, Physics.sectorOf(new Vec3(ONE, 0, 0), false));
      assertEquals(4, Physics.sectorOf(new Vec3(-1000, ONE, 0), true));
      assertEquals(0, Physics.sectorOf(new Vec3(1000, ONE, 0), false));
      // The sign of the second slot picks the side: flipping it moves sector 4 to sector 0.
      assertEquals(0, Physics.sectorOf(new Vec3(-1000, -ONE, 0), true));
   }

   @Test
   public void courtSpotsLieInFrontOfTheBasket() {
      Vec3 spot = new Vec3();
      Angles.toVector(0, spot);
      assertEquals(833867, spot.x);
      Angles.toVector(3, spot);
      // Spot 3 is 4.0 short of the rim centre and 4.0 across.
      assertEquals(833867 - 4 * ONE, spot.x);
      assertEquals(4 * ONE, spot.z);
      Angles.toVector(6, spot);
      assertTrue(spot.z < 0 && spot.x < 833867 - 6 * ONE);
      // Spots run from 0 to 6.
      assertEquals(7, Angles.spotCount());
   }
}
