package unnamed;

/**
 * One team of five; a player's slot is its lapCount. refresh recounts the figures below from the
 * players' positions.
 */
public final class CarGroup {
   public final AiDriver[] cars = new AiDriver[5];
   public CarGroup rival;
   // Players in the half the team attacks.
   public int count;
   // Set by Race while the match is over: the holder no longer looks for a shot, drive or pass.
   public boolean finished;
   private final int[] ranks = new int[5];
   private final int[] distances = new int[5];
   private int slot;

   public final AiDriver carAt(int index) {
      return this.cars[index];
   }

   // 0 for the player nearest the basket the team attacks.
   public final int rankOf(int slot) {
      return this.ranks[slot];
   }

   // The slot that distanceAt measures from.
   public final void setSlot(int slot) {
      this.slot = slot;
   }

   // The distance from the set slot's player to the given slot's, in steps of 4.0.
   public final int distanceAt(int slot) {
      AiDriver from = this.cars[this.slot];
      AiDriver to = this.cars[slot];
      // Positions are 16.16 and 4.0 is 2^18, so >> 18 counts whole steps of 4.0. For example, 10.0
      // is 655360 >> 18 = 2.
      return GameEngine.vectorLength(to.position.x - from.position.x, 0, to.position.z - from.position.z) >> 18;
   }

   // How open the rival's player in the slot is: the squared distance to the nearest of this team.
   public final int gapAt(int slot) {
      AiDriver open = this.rival.cars[slot];
      int gap = Integer.MAX_VALUE;
      for (int i = 0; i < 5; i++) {
         // All five defenders are compared, so the MAX_VALUE start is never returned.
         gap = Math.min(gap, (int)GameEngine.squaredLength2(this.cars[i].position.x - open.position.x, this.cars[i].position.z - open.position.z));
      }
      return gap;
   }

   public final void refresh() {
      this.count = 0;
      for (int i = 0; i < 5; i++) {
         AiDriver car = this.cars[i];
         // This parses as forward == (x > 0). A forward player counts on the +x half and the
         // others on the -x half, so x exactly 0 counts only for a non-forward player.
         if (car.forward == car.position.x > 0) {
            this.count++;
         }
         this.distances[i] = car.distanceToLine(true, null);
      }
      // A rank is the number of strictly nearer teammates. Equal distances share a rank, so two
      // players can both be 0 and the next rank is skipped.
      for (int i = 0; i < 5; i++) {
         this.ranks[i] = 0;
         for (int j = 0; j < 5; j++) {
            if (this.distances[j] < this.distances[i]) {
               this.ranks[i]++;
            }
         }
      }
   }
}
