package unnamed;

/**
 * Flight and meeting times on the court plane, in 16.16 fixed point.
 */
public final class Physics {

   /**
    * When does a ball thrown from target at speed meet a mover that starts at pos with velocity
    * vel? Solves |pos + vel*t - target| = speed*t. out[0] gets the number of roots, out[1] the
    * first and out[2] the second (the same as the first for a single root). Returns false when
    * they never meet from now on.
    */
   public static final boolean intercept(Vec3 pos, Vec3 vel, Vec3 target, int speed, int[] out) {
      long dx = pos.x - target.x;
      long dy = pos.y - target.y;
      long dz = pos.z - target.z;
      // a = |vel|² - speed². Each product of two 16.16 values is 32.32, and >> 16 brings it back
      // to 16.16.
      long a = ((long)vel.x * vel.x + (long)vel.y * vel.y + (long)vel.z * vel.z - (long)speed * speed) >> 16;
      // b = 2 (d · vel): shifting by 15 instead of 16 does the doubling.
      long b = (dx * vel.x + dy * vel.y + dz * vel.z) >> 15;
      long c = (dx * dx + dy * dy + dz * dz) >> 16;
      if (a == 0) {
         // The ball is exactly as fast as the mover: one meeting, or none when the mover runs away.
         if (b >= 0) {
            out[0] = 0;
            return false;
         }
         out[0] = 1;
         // With a = 0 the equation is b t + c = 0, so t = -c / b. The << 16 keeps the quotient in
         // 16.16.
         out[1] = out[2] = (int)((-c << 16) / b);
         return true;
      }
      long disc = b * b - 4 * a * c;
      if (disc < 0) {
         out[0] = 0;
         return false;
      }
      // disc is 32.32, so its square root is 16.16 like b.
      long root = (long)Math.sqrt((double)disc);
      long first = ((-b - root) << 16) / (2 * a);
      long second = ((-b + root) << 16) / (2 * a);
      out[0] = disc == 0 ? 1 : 2;
      // When a is negative, dividing by 2a swaps the roots, so they are ordered here.
      out[1] = (int)Math.min(first, second);
      out[2] = (int)Math.max(first, second);
      // True when the later root is not in the past. The earlier root can still be negative, and
      // callers must check it.
      return out[2] >= 0;
   }

   /**
    * The distance along the unit vector dir from origin to the foot of the perpendicular from
    * point, negative when point lies behind origin. The foot is written to out.
    */
   public static final int distanceAlong(Vec3 point, Vec3 origin, Vec3 dir, Vec3 out) {
      out.setDifference(point, origin);
      int along = Vec3.dot(out, dir);
      out.set(origin);
      out.addScaled(dir, along);
      return along;
   }

   /**
    * The sector, 0 to 4, that the direction from a basket out to a player falls in: five equal
    * slices of the half circle in front of the basket, 4 on the +z side of the +x basket and
    * mirrored at the other. dir carries x and z in its x and y slots; forward picks the +x basket.
    */
   public static final int sectorOf(Vec3 dir, boolean forward) {
      int out = forward ? -dir.x : dir.x;
      // The +102944 moves straight out from the basket to the middle of the 0 to 205887 range.
      // dir.y = 0 gives 102944 * 5 / 205888 = 2, the middle sector.
      int angle = GameEngine.fixedAtan2(forward ? dir.y : -dir.y, out) + 102944;
      // Behind the basket's line, the angle is pinned to the end of the side the player is on.
      if (out < 0) {
         angle = dir.y > 0 == forward ? 205887 : 0;
      }
      // The clamp catches the upper end, since 205887 * 5 / 205888 is 4 but rounding at the ends
      // could fall outside.
      return GameEngine.clamp(angle * 5 / 205888, 0, 4);
   }
}
