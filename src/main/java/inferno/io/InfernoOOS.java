/*
 * Object output stream that holds its own property set alongside the serialized data, with all
 * four property methods delegating to one PropertySet.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class InfernoOOS extends ObjectOutputStream implements IPropertySet {
        
    private final PropertySet d_props = new PropertySet();
    
    public InfernoOOS(OutputStream out) throws IOException {
        super(out);
        // Texture caching in the stream is turned off for every stream, then an int 0 is written
        // right after the stream header, before any snapshot.
        this.set(Texture.PROP_CACHE_IN_STREAM, false);
        
        this.writeInt(0);
    }
    
    public boolean writeSnapshot(Engine e) throws IOException {
        this.writeObject(e);
        return true;
    }
    
    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_props.set(prop, val);
    }
    
    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }
    
    @Override
    public <T> void remove(Prop<T> prop) {
        d_props.remove(prop);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        return (T) d_props.get(prop);
    }
    
}
