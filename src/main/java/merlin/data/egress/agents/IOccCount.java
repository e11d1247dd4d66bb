/*
 * Strategy for how many occupants to place, given a lazily supplied distribution area.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

public interface IOccCount extends Serializable
{ public long getNumOccs( Supplier<UnitDouble> distributeArea ); }
