package inferno.data2.seekarea;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Superclass for ISeekArea implementations.
 */
public abstract class ASeekArea implements ISeekArea, Serializable {
   private static final long serialVersionUID = 1L;

   /** If the area should lead to an urgent task or not*/
   public static final int OPT_URGENT = 1;
   /** If set, then all rooms in the area should be filled with occupants on detach. */
   public static final int OPT_FILL_ROOMS_ON_DETACH = 2;

   /**
    * All options that were specified, combined from {@link #OPT_URGENT} etc.
    */
   private final int d_options;

   public ASeekArea(int options) {
      d_options = options;
   }

   @Override
   public boolean isEqual(ISeekArea obj) {
      if (obj == this) {
         return true;
      }

      if (obj == null || !obj.getClass().equals(this.getClass())) {
         return false;
      }

      final ASeekArea asrc = (ASeekArea) obj;
      return asrc.d_options == this.d_options;
   }

   public boolean getOption(int option) {
      return (d_options & option) == option;
   }

   @Override
   public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) {
      return getOption(OPT_FILL_ROOMS_ON_DETACH);
   }

   @Override
   public boolean isUrgent(KB kb, OccAgent occ) {
      return getOption(OPT_URGENT);
   }
}
