package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/** Base implementation of {@link ISeekCalc}. */
public abstract class ASeek implements ISeekCalc, Serializable
{
    static final long serialVersionUID=1L;

    // When set, each agent picks its preferred passing side randomly from its seed.
    private static final boolean RAND_PASS_PREF=System.getProperty("ASeek.RAND_PASS_PREF")!=null;

    /** Specifies an angle in degrees, below which the direction cost scales linearly with the angle. */
    private static final double SWENSON_SEEK=theUtil.getSystemDouble("ASeek.SWENSON_SEEK",Double.NaN);

    private final Vector3d d_idleOrient;
    private final double d_arrivalRadius;
    private double d_seekSpeed;
    private boolean d_travel360;
    private boolean d_passPrefRight;

    public ASeek(KB kb, OccAgent oa, double arrivalRadius, Vector3d idleOrient)
    {
        d_arrivalRadius=arrivalRadius;
        d_seekSpeed=0;
        d_passPrefRight=RAND_PASS_PREF ? new Random(oa.getOcc().rseed^0x9a8f8f83298aL).nextBoolean() : true;
        d_idleOrient=idleOrient;
    }

    protected boolean getArrive()
    {
        return !Double.isNaN(getArrivalRadius());
    }

    protected double getArrivalRadius()
    { return d_arrivalRadius; }

    @Override
    public Vector3d getIdleOrient(KB kb, OccAgent oa)
    { return d_idleOrient; }

    @Override
    public void doorCrossed(double t, OccAgent oa, DoorQueue queue)
    {
    }

    @Override
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve)
    {
         d_seekSpeed=calcSeekSpeed(kb,oi,seekCurve);
    }

    // This can be over-ridden if the steering behavior adds a stop somewhere before the actual destination.
    protected double getDistanceToDest(KB kb, OccAgent oa,IParametric3D seekCurve)
    { return seekCurve.length(); }

    protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve)
    {
        if(!getArrive())
        { return oi.cache.maxVel; }
        //Determine the seek speed in order to eventually stop at the arrival radius
        double currSpeed=oi.cache.currVel;
        double distToStop=getDistanceToDest(kb,oi.oa,seekCurve);
        double maxSpeed; // A speed limit to ensure we stop by the arrival radius.
        if(!Double.isFinite(distToStop))
        {
            distToStop=Double.POSITIVE_INFINITY; //Guard against NaN or infinite values
            maxSpeed=oi.cache.maxVel;
        }
        else
        { maxSpeed=InvSteerUtil.getMaxVelToStop(kb, oi, distToStop,currSpeed); }

        if(maxSpeed>currSpeed)
        {
            //If the max speed can be reached within the reaction time, return 0 so we can turn in place
            double accel=oi.oa.getMaxStartAccel(kb);
            double timeToReachMaxSpeed=OccAgent.calcSpeedupTime(currSpeed,maxSpeed,accel);
            if(theUtil.lt(timeToReachMaxSpeed, oi.oa.getOcc().reacTime,1e-6))
            {  return 0; }
        }

        //If the vehicle's velocity is such that it needs to start stopping to arrive to the endpoint, return 0
        if(oi.oa.hasVehicle())
        {
            double distToStopFromMaxVel=OccAgent.calcStopDist(oi.cache.maxVel,oi.oa.getMaxStopAccel(kb));
            if(distToStop<distToStopFromMaxVel)
            { return 0; }
        }

        return maxSpeed;
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi)
    {
        // Transport nodes always force separation.
        boolean forceSeparation=kb.getParams().force_separation;
        if(oi.oa.getOcc().curNode.isTransportNode())
        { forceSeparation=true; }
        return new IdleSeparation(kb,oi,forceSeparation);
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo oi)
    { return (oi.oa.isWaiting(kb) || isSlow(kb,oi)) ? 2*Math.PI : Math.PI; }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek)
    {
        Vector3d seekDir=seek.curve.getTangent(0);
        double seekDirLen=Util3D.safeNormalize(seekDir,1e-9);
        boolean seeking;
        if(!getArrive())
        {
            seeking=true;
            if(seekDirLen==0)
            {
                // Fall back to the current velocity direction, then to the orientation.
                seekDir=new Vector3d(oi.oa.getVel());
                if(Util3D.safeNormalize(seekDir,1e-9)==0)
                { seekDir=oi.oa.getOcc().orient; }
            }
        }
        else
        {
            double distToEndpoint=seek.curve.length();
            if(distToEndpoint<=d_arrivalRadius)
            {
                seeking=false;
                if(theUtil.eq0(distToEndpoint,1e-9))
                { seekDir=null; } //Very close to the destination, so forget about directional constraints
            }
            else
            { seeking=true; }
        }

        return new SeekInfo(seek, seekDir, seeking);
    }

    private enum AngleType
    {
        TRAVEL360("ASeek.t360",180,45),

        SEEK_NARROW("ASeek.narrow",60,15),

        SEEK_WIDE("ASeek.wide",75,15);

        public final double maxAngleDeg,dThetaDeg;

        AngleType(String propName, double defMaxAngleDeg, double defDThetaDeg)
        {
            maxAngleDeg=dp(propName+".max",defMaxAngleDeg);
            dThetaDeg=dp(propName+".dtheta",defDThetaDeg);
        }

        private static double dp(String name, Double defVal)
        { return theUtil.getSystemDouble(name,defVal); }
    }

    // [preferRight][standAllowed][seeking][angle type]
    private static final double[][][][][] ALL_ANGLES=new double[2][2][2][3][];

    static
    {
        Consumer<AngleType> addAngles=angleid->
        {
            List<Double> angles=new ArrayList<>();
            for(int preferRight=0;preferRight<2;++preferRight)
            {
                for(int standAllowed=0;standAllowed<2;++standAllowed)
                {
                    for(int seeking=0;seeking<2;++seeking)
                    {
                        angles.clear();
                        if(standAllowed==0)
                        { angles.add(0.0); }
                        else if(seeking==0)
                        {
                            angles.add(Double.NaN);
                            angles.add(0.0);
                        }
                        else
                        {
                            angles.add(0.0);
                            angles.add(Double.NaN);
                        }

                        // We can pass on left and right sides equally well.
                        // However, if two agents are passing and they have a coin flip
                        // tossing between passing on the left or the right, they might
                        // constantly swap, making no forward progress.
                        // Therefore, we get a scant bit of forward progress in the chosen
                        // side if there's a slight bias in favor of one side.

                        double angleDeg=angleid.dThetaDeg;
                        while(angleDeg<=angleid.maxAngleDeg)
                        {
                            if(preferRight==0)
                            { angles.add(Math.toRadians(angleDeg)); }
                            if(angleDeg!=180) // Don't double up at 180 degrees.
                            { angles.add(Math.toRadians(-angleDeg)); }
                            if(preferRight!=0)
                            { angles.add(Math.toRadians(angleDeg)); }

                            angleDeg+=angleid.dThetaDeg;
                        }

                        ALL_ANGLES[preferRight][standAllowed][seeking][angleid.ordinal()]=theUtil.toDoubleArray(angles);
                    }
                }
            }
        };
        addAngles.accept(AngleType.TRAVEL360);
        addAngles.accept(AngleType.SEEK_NARROW);
        addAngles.accept(AngleType.SEEK_WIDE);
    }

    private static double[] getSampleAngles(boolean preferRight, boolean standAllowed, boolean seeking, AngleType angleid)
    {
        int pr=preferRight ? 1 : 0;
        int sa=standAllowed ? 1 : 0;
        int sk=seeking ? 1 : 0;
        return ALL_ANGLES[pr][sa][sk][angleid.ordinal()];
    }

    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options)
    {
        d_travel360=getTravel360(kb, oi,sep,options);

        Vector3d baseDir=seekInfo.seekDir!=null ? seekInfo.seekDir : oi.oa.getOcc().orient;
        boolean seeking=seekInfo.seekDir!=null;

        boolean standAllowed=!theUtil.testAny(options,2);

        AngleType atype;
        if(d_travel360)
        { atype=AngleType.TRAVEL360; }
        else
        {
            // Agents with corner behavior sample a wider range of angles.
            BehaviorWeights weights=new BehaviorWeights(oi.oa,oi.oa.getOcc().bodyShape,theUtil.testAny(options,4));
            if(weights.cornerBehavior>0)
            { atype=AngleType.SEEK_WIDE; }
            else
            { atype=AngleType.SEEK_NARROW; }
        }

        double[] angles=getSampleAngles(d_passPrefRight,standAllowed,seeking,atype);
        return InvSteerUtil.generateSampleDirs(kb, oi.oa, baseDir,angles);
    }

    private boolean getTravel360(KB kb, OccInfo oi, IdleSeparation sep, int options)
    {
        if(theUtil.testAny(options,1))
        { return false; }

        if(!oi.oa.getOcc().bodyShape.canTravel360())
        { return false; }

        if(theUtil.testAny(options,4))
        { return true; }

        if(oi.oa.isWaiting(kb))
        {
            if(sep.isSeparating())
            {
                return true;
            }
        }

        // Allow 360 dirs when this occ has a higher priority than any influencing occ.
        for(OccAgent oa2:sep.getInfluencingOccs())
        {
            if(OccPriority.compareLevels(oi.priority,oa2.getPriority(kb))>0)
            { return true; }
        }

        return isSlow(kb,oi);
    }

    @Override
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo,  Vector3d preferredDir, Vector3d dir)
    {
        double stuckCost=dir==null && oi.oa.hasVehicle() ? oi.oa.getVehicle().getStuckTime()*40 : 0;

        if(dir==null && preferredDir==null)
        { return new double[]{stuckCost,0}; }

        if(dir==null)
        { return new double[]{0.5+stuckCost,0}; }

        if(preferredDir==null)
        { return new double[]{0.5+stuckCost,0}; }

        double angle=Util.angle2d(dir, preferredDir);
        double speed=d_seekSpeed;
        if(!Double.isNaN(SWENSON_SEEK))
        {
            double cutoff=Math.toRadians(SWENSON_SEEK);
            double cost=(angle<cutoff ? (angle/cutoff) : 1.0);
            return new double[]{cost+stuckCost,speed};
        }

        if(theUtil.eq(angle,Math.PI/2,1e-6))
        { return new double[]{0.5+stuckCost, speed}; }

        // If this is facing away from our seek dir, go max-speed.
        if(angle>Math.PI/2)
        { speed=oi.cache.maxVel; }

        double cost=angle/Math.PI;
        return new double[]{cost+stuckCost, speed};
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing)
    { return new BehaviorWeights(oi.oa,oi.oa.getOcc().bodyShape,isSocialDistancing); }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir)
    {
        // Unless traveling 360, backward-moving directions are not allowed, so agents turn in place
        // instead of moving backwards.
        if(d_travel360 || baseDir==null || dir==null)
        { return true; }

        return baseDir.dot(dir)>=0;
    }

    private boolean isSlow(KB kb,OccInfo oi)
    {
        return oi.oa.isSlow(kb,oi.cache.currVel);
    }
}
