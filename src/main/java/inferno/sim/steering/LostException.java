/*
 * Checked exception providing one shared INSTANCE for reuse.
 */
package inferno.sim.steering;

public class LostException extends Exception
{
  private static final long serialVersionUID = -1856054397386332170L;

  public static final LostException INSTANCE = new LostException();

}
