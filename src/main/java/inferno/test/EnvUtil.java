/*
 * Reads test settings from environment variables, using each property's default supplier when a
 * variable is absent, and resolves directory settings against the working directory.
 */
package inferno.test;

import java.io.File;
import java.util.Map;
import java.util.function.Function;

public class EnvUtil
{
    /**
     * A relative value is placed under the working directory, so "out" becomes "./out"; a value
     * starting with a slash or backslash gets no second separator.
     */
    public static File getDir( TestPrefs.Prop<String> prop)
    {
        String outputd = System.getenv().getOrDefault( prop.key.toString(), prop.defVal.get());
        File outputf = new File( outputd);
        if( !outputf.isAbsolute())
        {
            String outDir = ".";
            if( !outputd.startsWith( "/") && !outputd.startsWith( "\\"))
            {
                outDir = outDir + "/";
            }
            outDir = outDir + outputd;
            outputf = new File( outDir);
        }
        return outputf;
    }

    /**
     * Unlike getEnvProp, this uses the property's own parser, and any exception it throws reaches
     * the caller.
     */
    public static <T> T get( final TestPrefs.Prop<T> prop)
    {
        final Map<String,String> env = System.getenv();
        if( env.containsKey( prop.key))
        {
            return prop.parser.apply( env.get( prop.key));
        }
        return prop.defVal.get();
    }

    /**
     * If the value exists it is parsed with parser and returned. Otherwise prop.defVal is returned.
     * The parser can return null.
     */
    public static <T> T getEnvProp( final TestPrefs.Prop<T> prop, Function<String,T> parser)
    {
        final Map<String,String> env = System.getenv();
        if( !env.containsKey( prop.key))
        {
            return prop.defVal.get();
        }
        String val = env.get( prop.key);
        if( val == null)
        {
            return null;
        }
        // A parse failure is printed and the default is returned instead of the exception.
        try
        {
            return parser.apply( val);
        }
        catch( Throwable t)
        {
            t.printStackTrace();
            return prop.defVal.get();
        }
    }
}
