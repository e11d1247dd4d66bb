/*
 * Lets scripts look up geometry nodes and density regions by name, open or close doors, and set a
 * door's one-way flow direction. Name lookups search nodes first, then density regions, with
 * s_getNames supplying each object's candidate names. Changing a door's direction also marks the
 * KB mesh dirty; open and close touch only the door.
 */
package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.Region;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class GeomApi
{

  public final ApiV1 v1;

  private KB d_kb;

  public GeomApi(KB kb)
  {
    d_kb = kb;
    v1 = new ApiV1();
  }

  public class ApiV1
  {

    public Serializable find(String name)
    {
      return ScriptingUtil.findMultiName(name, s_getNames, d_kb.getNodes(),
                                         d_kb.getDensityRegions());
    }

    public List<Serializable> findAll(String regexName)
    {
      return ScriptingUtil.findAllMultiName(regexName, s_getNames, d_kb.getNodes(),
                                            d_kb.getDensityRegions());
    }

    public void open(ANode door)
    {
      door.setClosed(null);
    }

    public void close(ANode door)
    {
      door.setClosed(new ITimeEstimate.Offset(60.0));
    }

    private Vector2d parseDir(String sdir)
    {
      Runnable throwExc = () -> {
        throw new IllegalArgumentException(
                                           "Door direction must be empty, {+|-}{x|y}, or two values indicating the 2d flow direction, separated by a space.");
      };

      // A null or empty string means no direction, which setDoorDir turns into clearing the door's
      // direction.
      if (sdir == null || sdir.isEmpty())
        return null;

      double mult = 1.0;
      int ix = 0;
      if (sdir.charAt(0) == '-') {
        mult = -1.0;
        ix++;
      }
      else if (sdir.charAt(0) == '+')
        ix++;

      // After an optional sign, an x or y letter selects a unit axis, so "-y" gives (0, -1);
      // anything else is read as two space-separated numbers.
      switch (Character.toLowerCase(sdir.charAt(ix))) {
      case 'x':
        return new Vector2d(mult * 1.0, 0.0);

      case 'y':
        return new Vector2d(0.0, mult * 1.0);

      default: {
        StringTokenizer tok = new StringTokenizer(sdir.substring(ix), " ");
        if (tok.countTokens() < 2)
          throwExc.run();
        // the leading sign was consumed above and belongs to the first value
        final double x = mult * Double.parseDouble(tok.nextToken());
        final double y = Double.parseDouble(tok.nextToken());
        return new Vector2d(x, y);
      }
      }

    }

    public void setDoorDir(ANode door, String sdir)
    {
      final Vector2d onewayVec = parseDir(sdir);
      final DoorDir onewayDir = (onewayVec != null
          ? DoorDir.get(door, new Vector3d(onewayVec.x, onewayVec.y, 0.0))
          : null);
      // Exit doors never keep a one-way direction; for them the direction is always cleared.
      final DoorDir dir = (onewayDir != null && !door.isExitDoor() ? onewayDir : null);

      // Compared by reference, so the mesh is marked dirty only when the resulting DoorDir object
      // differs from the one already set.
      if (dir != door.getSetDoorDir()) {
        door.setDoorDir(dir);
        d_kb.markMeshDirty();
      }
    }

  }

  /**
   * Nodes contribute name and annotatedName, and a null among these is never matched; regions
   * contribute their name; any other type is rejected with its class name.
   */
  private static final Function<Serializable, Stream<String>> s_getNames = x -> {
    if (x instanceof ANode) {
      ANode node = (ANode) x;
      return Stream.of(node.name, node.annotatedName);
    }
    else if (x instanceof Region) {
      return Stream.of(((Region) x).name);
    }
    throw new IllegalArgumentException(x.getClass().getName());
  };

}
