/*
 * Fixed occupant count: getNumOccs returns the stored count whatever the distribution area, and
 * equality and hashing depend only on that count.
 */
package merlin.data.egress.agents;

import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

public class ConstOccCount implements IOccCount
{
    static final long serialVersionUID = 1L;
    public int count;

    public ConstOccCount(int count)
    { this.count = count; }

    @Override
    public int hashCode()
    { return 33602 + count; }

    @Override
    public boolean equals(Object obj)
    { return (obj == this || ( obj instanceof ConstOccCount ) && ((ConstOccCount)obj).count == count); }

    @Override
    public long getNumOccs(Supplier<UnitDouble> distributeArea)
    { return count; }
}
