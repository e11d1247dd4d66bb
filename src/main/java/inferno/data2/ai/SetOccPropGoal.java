/*
 * Immediate idle goal that sets one occupant property to a fixed value. The instance returns a
 * steering behaviour that maintains velocity and carries a ChangePropOp. That operation applies
 * the value to the occupant and rebuilds the vehicle when the property is PROP_SHAPE. The property
 * is not serialized directly: writeObject stores its key, and readObject resolves the key through
 * OccProfileSim.PROP_TYPES_MAP. getFutureProfileValues reports the value only when asked about
 * this same property.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.IOccProp;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.theUtil;

/**
 * Goal which allows generic changes to be encoded as a goal.
 * 
 * Note that a {@link SetOccPropGoal} with {@link OccProfileSim#PROP_SHAPE} property specified <br>
 * will reinitialize the vehicles height/geometry binding parameters to be consistent with its {@link OccProfileSim#PROP_SHAPE}.
 *
 * @param <T>
 *            - Property value type
 */
public class SetOccPropGoal<T> implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient because custom serialization writes only the property's key.
     */
    public final transient IOccProp<T> prop;
    public final T value;
    
    public SetOccPropGoal(IOccProp<T> prop, T value) {
        // writeObject casts prop to IPropertySet.Prop, so this precondition must hold for
        // serialization to work.
        assert prop instanceof IPropertySet.Prop;
        this.prop = prop;
        this.value = value;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj == this
                || (obj instanceof SetOccPropGoal<?>)
                        && ((SetOccPropGoal<?>) obj).prop.equals(prop)
                        && Objects.equals(((SetOccPropGoal<?>) obj).value, value);
    }
    
    @Override
    public int hashCode() {
        // Addition binds tighter than XOR, so the constant is XORed with the sum of the two
        // hashes.
        return 0x0009_8f3e ^ prop.hashCode() + Objects.hashCode(value);
    }
    
    @Override
    public boolean isImmediate() {
        return true;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields; readObject reads it back in the same order.
        out.writeObject(((IPropertySet.Prop<?>) prop).key);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final Object key = in.readObject();
        // An unknown key yields null, which the following checks catch only when assertions are
        // enabled.
        final Prop<T> prop = (Prop<T>) OccProfileSim.PROP_TYPES_MAP.get(key);
        assert prop != null;
        assert prop instanceof IOccProp<?>;
        
        try {
            // prop is final, so it is assigned reflectively; if that throws, the error is only
            // printed and prop stays null.
            theUtil.assignFinalField(this, SetOccPropGoal.class, "prop", (IOccProp<T>) prop);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance<>(this);
    }
    
    @Override
    public <T2> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, IOccProp<T2> prop, Consumer<? super T2> result) {
        // Compares by identity, so only the very same property object matches.
        if (this.prop != prop) {
            return;
        }
        // The unchecked cast holds because the identity check above guarantees that T2 is this
        // goal's T.
        result.accept((T2) value);
    }
    
    /**
     * Attribute-change operation over an occupant.
     */
    private static class ChangePropOp implements BiConsumer<KB, OccAgent>, Serializable {
        private static final long serialVersionUID = 1L;
        
        public final SetOccPropGoal<Object> goal;
        
        public ChangePropOp(SetOccPropGoal<Object> goal) {
            this.goal = goal;
        }
        
        @Override
        public void accept(KB t, OccAgent u) {
            // Applies the value with a new Random and the occupant's stored seed for this
            // property, passing the knowledge base last.
            goal.prop.apply(u.getOcc(), new Random(), u.getOcc()
                    .getSeed((Prop<?>) goal.prop), goal.value, t);
            // Identity check against the shape property; only shape changes require rebuilding the
            // vehicle.
            if (goal.prop == OccProfileSim.PROP_SHAPE) {
                //changing height: need to reinitialize vehicle
                u.initVehicle(t);
            }
        }
    }
    
    /**
     * Instance part of goal.
     */
    public static class Instance<T> implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;
        
        private SetOccPropGoal<T> setOccPropGoal;
        
        public Instance(SetOccPropGoal<T> setOccPropGoal) {
            this.setOccPropGoal = setOccPropGoal;
        }
        
        @Override
        public IIdleGoal getGoal() {
            return setOccPropGoal;
        }
        
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Cast to the Object-typed goal so that it fits ChangePropOp's field.
            return new PostOpSteeringBehavior(new MaintainVel(), new ChangePropOp((SetOccPropGoal<Object>) setOccPropGoal));
        }
    }
    
}
