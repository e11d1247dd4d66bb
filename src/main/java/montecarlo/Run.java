/*
 * Builds the command line for a tool that creates N variations of a Pathfinder PTH model, then
 * runs it. main declares every option and parameter on a picocli spec, with localized labels from
 * Intl, and hands execution to run. run reads the parsed values into a CreateCases object: the
 * file and count, one PathFilter per filter option given, the room rule, the distribution, the
 * install folder and the seed. It then calls generate, and the value run returns becomes the
 * process exit status.
 */
package montecarlo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import merlin.Intl;

import montecarlo.CreateCases.DistPos;
import montecarlo.CreateCases.PathFilter;
import montecarlo.CreateCases.PathFilterType;
import montecarlo.CreateCases.RoomRule;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;
import picocli.CommandLine.Model;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Model.PositionalParamSpec;
import picocli.CommandLine.ParseResult;

import thunderheadeng.util.Pair;

/**
 * Simple main/calling class.
 *
 */
public class Run {
    
    /**
     * Serves as picocli's execution strategy. It returns the help exit code when help or version
     * was requested, 0 when generation finishes, and 1 when generation throws IOException or
     * ClassNotFoundException.
     */
    public static int run(ParseResult pr) {
        
        // Must come first: when --help or --version is matched, picocli skips the
        // required-parameter checks, so the positional values read below may be absent.
        Integer helpExitCode = CommandLine.executeHelpRequest(pr);
        if (helpExitCode != null) return helpExitCode;
        
        // Index 0 is PTHFILE, which is required, so a normal parse always supplies it; the assert
        // is checked only when assertions are enabled.
        File pthFile = pr.matchedPositionalValue(0, null);
        assert pthFile != null;
        
        // Index 1 is N; the default 0 is used only when the value is absent.
        int n = pr.matchedPositionalValue(1, 0);
        assert n > 0;
        
        //--
        CreateCases createCases = new CreateCases(pthFile,n); 
        //--
        
        { // Fill up the filters map.
            // The LinkedHashMap keeps insertion order, so options are checked in this order. Each
            // option name maps to its filter type and an include flag, which is true for the three
            // include options and false for the three exclude options.
            Map<String, Pair<PathFilterType,Boolean>> filterOptions = new LinkedHashMap<>();
            filterOptions.put("--include", new Pair<>(PathFilterType.INCLUDE,true));
            filterOptions.put("--exclude", new Pair<>(PathFilterType.EXCLUDE,false));
            filterOptions.put("--include_pos", new Pair<>(PathFilterType.INCLUDE_POS,true));
            filterOptions.put("--exclude_pos", new Pair<>(PathFilterType.EXCLUDE_POS,false));
            filterOptions.put("--include_props", new Pair<>(PathFilterType.INCLUDE_PROPS,true));
            filterOptions.put("--exclude_props", new Pair<>(PathFilterType.EXCLUDE_PROPS,false));

            // Only options present on the command line add a filter, keyed by type. For example,
            // "--exclude_pos A" stores filters[EXCLUDE_POS] = PathFilter(false, "A").
            for (Entry<String, Pair<PathFilterType, Boolean>> entry : filterOptions.entrySet()) {
                String arg = entry.getKey();
                PathFilterType ft = entry.getValue().v1;
                boolean include = entry.getValue().v2;
                if (pr.hasMatchedOption(arg)) {
                    String userFilter = pr.matchedOptionValue(arg,"");
                    createCases.filters.put(ft, new PathFilter(include, userFilter));
                }
            }
        }
        
        //-- Some special non-PathFilter options...
        int roomRule = pr.matchedOptionValue("--room_rule",0);
        // A value of 0 (also the default when the option is missing) selects SAME, 1 selects UNION
        // and 2 selects ANY; any other number leaves roomRule at the value CreateCases already
        // holds.
        if      (0 == roomRule) createCases.roomRule = RoomRule.SAME;
        else if (1 == roomRule) createCases.roomRule = RoomRule.UNION;
        else if (2 == roomRule) createCases.roomRule = RoomRule.ANY;
        
        // Without the flag, distPosRule keeps the value CreateCases already holds.
        if      (pr.hasMatchedOption("--uniform_dist")) createCases.distPosRule = DistPos.UNIFORM;
        
        // This stays null when --install-folder is not given.
        createCases.installFolderOverride = pr.matchedOptionValue("--install-folder", null);
        
        // When --rseed is missing, the current time in milliseconds is used, so each such run gets
        // a different seed.
        createCases.d_rseed = pr.matchedOptionValue("--rseed", System.currentTimeMillis());
        //--
        
        try {
            /* Generate all of the cases. */
            createCases.generate();
            return 0;
            
        } catch (IOException | ClassNotFoundException e) {
            // The stack trace goes to standard error, and the exit status becomes 1.
            e.printStackTrace();
            return 1;
            
        }
    }
    
    /**
     * Main method/call.
     * 
     * @param args Command-line arguments.
     */
    public static void main(String[] args) {
        
        // Jansi wraps the standard streams so that ANSI escape codes in picocli's help text
        // display correctly on Windows consoles.
        AnsiConsole.systemInstall();
        
        /* Label constants. */
        final String heading = Intl.intl("Options:");
        // The spec is built in code instead of with annotations, so all labels pass through Intl.
        final String headingReq = Intl.intl("Required Parameters:");
        
        Model.CommandSpec spec = Model.CommandSpec.create();
        
        spec.name("montecarlo");
        
        // This is the text that --version prints.
        spec.version("2022.1.0413");
        
        // Adds the standard -h/--help and -V/--version options.
        spec.mixinStandardHelpOptions(true);
        
        // In picocli format strings, %n stands for the platform line separator.
        spec.usageMessage().descriptionHeading("%n")
        .description(Intl.intl("Create variations of a pathfinder model.%n"))
        .optionListHeading("%n" + heading + "%n")
        .parameterListHeading(headingReq + "%n")
        .footerHeading("%n" + Intl.intl("Notes:") + "%n")
        .footer(
                "",
                Intl.intl("* When combining includes and excludes in the same command, includes are always processed first, followed by excludes. In addition, exclusion filter categories are processed in order from less specific to more specific (e.g. --include is processed before --include_pos).") ,
                "",
                Intl.intl("* PATHSPEC arguments will match an occupant if it matches ANY part of that occupant's path.") ,
                ""
        );

        /* Positional parameters */
        
        spec.addPositional( PositionalParamSpec.builder()
                .required(true).paramLabel(Intl.intl("PTHFILE")).type(File.class).description(Intl.intl("Input PTH file to process (will not be changed)")).build() );

        // Positional indexes follow the order in which parameters are added, so N is index 1,
        // which run relies on.
        spec.addPositional( PositionalParamSpec.builder()
                .required(true).paramLabel(Intl.intl("N")).type(Integer.class).description(Intl.intl("Number of cases to generate")).build() );

        /* Options (PathFilter categories) */
        
        spec.addOption( OptionSpec.builder("--include")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Randomize position and properties of agents matched by PATHSPEC"))
                .build()
        );

        spec.addOption( OptionSpec.builder("--include_pos")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Randomize positions of agents matched by PATHSPEC"))
                .build()
        );

        spec.addOption( OptionSpec.builder("--include_props")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Randomize properties of agents matched by PATHSPEC"))
                .build()
        );

        spec.addOption( OptionSpec.builder("--exclude")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Do not randomize position and properties of agents matched by PATHSPEC"))
                .build()
        );

        spec.addOption( OptionSpec.builder("--exclude_pos")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Do not randomize position of agents matched by PATHSPEC"))
                .build()
        );

        spec.addOption( OptionSpec.builder("--exclude_props")
                .paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                .description(Intl.intl("Do not randomize properties of agents matched by PATHSPEC"))
                .build()
        );
        
        /* Non-PathFilter-related options. */
        
        spec.addOption( OptionSpec.builder("--room_rule")
                .paramLabel(Intl.intl("n")).type(Integer.class)
                .description(Intl.intl("When randomizing position, this parameter controls which rooms an occupant is eligible to occupy. Room selection rule options (n):%n  0 - (default) Current room only%n  1 - Any room containing a position randomized occupant%n  2 - Any non-disabled, occupiable room%n"))
                .build()
        );
        
        // Without a type, this option is a flag that takes no value; run checks only whether it is
        // present.
        spec.addOption( OptionSpec.builder("--uniform_dist")
                .description(Intl.intl("Change the position distribution from random (default) to  uniform."))
                .build()
        );
        
        spec.addOption( OptionSpec.builder("--install-folder")
                .paramLabel(Intl.intl("FOLDER")).type(File.class)
                .description(Intl.intl("Override default install folder search when generating BAT files."))
                .build()
        );
        
        // Typed long so that it matches the Long default that run passes for this option.
        spec.addOption( OptionSpec.builder("--rseed")
                .paramLabel(Intl.intl("S")).type(long.class)
                .description(Intl.intl("Specify a random seed."))
                .build()
        );
        
        //--
        
        CommandLine cli = new CommandLine(spec);
        
        // Option names match regardless of case, so --INCLUDE is treated as --include.
        cli.setOptionsCaseInsensitive(true);
        // Unknown arguments cause a parse error instead of being ignored.
        cli.setUnmatchedArgumentsAllowed(false);
        // Giving the same option twice is an error, so each filter type receives at most one
        // PATHSPEC.
        cli.setOverwrittenOptionsAllowed(false);
        // execute parses the arguments and, only if parsing succeeds, calls run with the
        // ParseResult.
        cli.setExecutionStrategy(Run::run);
        
        // The value run returns, or picocli's error code after a failed parse, becomes the process
        // exit status.
        int exitCode = cli.execute(args);
        System.exit(exitCode);
        
    }

}
