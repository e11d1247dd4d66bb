/*
 * Reads a saved model, applies optional tweaks, and builds a simulation KB while writing mesh
 * input files under an output directory. Option bits answer upgrade questions the model reader
 * asks. Tweaks run on the model data and again on the built KB. The path overload wraps the stream
 * version and reports any failure as null.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;

public class ParsePth
{
    /**
     * Each flag is a single bit so flags can be OR-ed together, e.g. 0x02 | 0x04 = 0x06 turns on
     * both upgrade decisions.
     */
    public final static int OPT_PREPARE_VIS = 0x01;
    public final static int OPT_UPGRADE_DEFAULTS = 0x02;
    public final static int OPT_CONVERT_TO_SOCIAL_DISTANCE = 0x04;

    /**
     * The file it opens is always closed, and any failure, including a missing file, is printed
     * and returns null.
     */
    public static KB load( final String inFile, final File outDir, final String outName, final Tweaks.ITweak tweaks, final int options)
    {
        try( FileInputStream fis = new FileInputStream( inFile))
        {
            return load( fis, outDir, outName, tweaks, options);
        }
        catch( Throwable t)
        {
            t.printStackTrace();
        }
        return null;
    }

    public static KB load( InputStream inStream, File outDir, String outName, final Tweaks.ITweak tweaks, int options) throws Throwable
    {
        // outName may contain subdirectories, e.g. "a/b.pth" makes outDir/a before anything is
        // written.
        File parentDir = new File( outDir, outName).getParentFile();
        if( parentDir != null)
        {
            parentDir.mkdirs();
        }

        MerlinData md = new MerlinData( false);
        // The caller owns inStream, so these wrappers are left open
        BufferedInputStream bis = new BufferedInputStream( inStream);
        MerlinOIS ois = new MerlinOIS( bis, false, tp->{});
        MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
        decisions.pre104UseNewDefaults = () -> test( options, OPT_UPGRADE_DEFAULTS);
        decisions.pre139ConvertToSocialDistance = () -> test( options, OPT_CONVERT_TO_SOCIAL_DISTANCE);

        // The model is read into a temporary object and copied into md, which every later step
        // uses.
        final MerlinData mdTemp = ois.readModel( decisions);
        md.loadFrom( mdTemp);

        if( tweaks != null)
        {
            tweaks.tweak( md);
        }

        final String rootFn = InfernoUtil.rootFn( outName);

        final boolean debug = System.getProperty( "debug-vis") != null;
        final Param p = InfernoUtil.mkInfernoParam( null, md, outDir, rootFn, debug);

        final List<SimError> errors = new ArrayList<>();

        InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB( md, p, errors);

        if( tweaks != null)
        {
            tweaks.tweak( kbi.kb);
        }

        try
        {
            WriteMesh.writeInputFile( md, outDir, rootFn, kbi, p);
        }
        catch( IOException e)
        {
            e.printStackTrace();
        }
        return kbi.kb;
    }

    private static boolean test( int options, int option)
    {
        // True only when every bit of option is set, e.g. options 0x03 with option 0x02 gives
        // 0x02, so true.
        return (options & option) == option;
    }
}
