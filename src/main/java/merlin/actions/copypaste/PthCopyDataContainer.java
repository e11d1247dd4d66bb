package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.gui.IDomainObject;

/** The clipboard contents of a copy: the model file version and the copied objects with the class of their model root. */
public class PthCopyDataContainer implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataFlavor DATAFLAVOR_BINARY = new DataFlavor(PthCopyDataContainer.class, "Pathfinder Objects");

    public final int version;
    public final Map<IDomainObject, String> objMap;

    public PthCopyDataContainer(int version, Map<IDomainObject, String> objMap) {
        this.version = version;
        this.objMap = new LinkedHashMap<>(objMap);
    }

    @Override
    public String toString() {
        return String.format("Pathfinder %d object(s)", objMap.size());
    }
}
