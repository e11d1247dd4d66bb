/*
 * Loads a saved occupant model from a file and writes n copies of it into a new folder beside the
 * input, together with two batch scripts built from bundled templates. In each copy, occupant
 * positions and/or profile and orientation seeds are redrawn from one seeded Random. Path filters
 * decide which agents get new positions and which get new seeds, by substring tests against each
 * agent's slash-joined hierarchy path. The same model object is changed and written once per case,
 * so each case starts from the previous case's state. The install folder is found by walking up
 * from the code's location until a directory holding testsim.bat appears.
 */
package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import merlin.actions.OccGenerator;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class CreateCases {

	/**
	 * SAME re-places each room's selected agents only within that room, UNION within any room that
	 * held a selected agent, and ANY within every enabled room that allows occupants.
	 */
	public enum RoomRule { SAME, UNION, ANY };
	/**
	 * RANDOM and UNIFORM become placement method codes 1 and 0 in OccGenerator.generate.
	 */
	public enum DistPos { RANDOM, UNIFORM };
	public enum PathFilterType { INCLUDE, EXCLUDE, INCLUDE_PROPS, EXCLUDE_PROPS, INCLUDE_POS, EXCLUDE_POS };
	/**
	 * Both sequences begin with the shared INCLUDE and EXCLUDE filters, so an agent must pass
	 * those before the position- or props-specific filter is checked.
	 */
	private static PathFilterType[] FILTER_PROPS_SEQ = { PathFilterType.INCLUDE, PathFilterType.EXCLUDE, PathFilterType.INCLUDE_PROPS, PathFilterType.EXCLUDE_PROPS };
	private static PathFilterType[] FILTER_POS_SEQ = { PathFilterType.INCLUDE, PathFilterType.EXCLUDE, PathFilterType.INCLUDE_POS, PathFilterType.EXCLUDE_POS };

	public RoomRule roomRule = RoomRule.SAME;
	public DistPos distPosRule = DistPos.RANDOM;
	/**
	 * Keyed by type, so there is at most one pattern per filter type; an absent type imposes no
	 * constraint.
	 */
	public Map<PathFilterType, PathFilter> filters = new HashMap<>();
	/**
	 * When non-null, this is used instead of searching for the install folder.
	 */
	public File installFolderOverride = null;

	private final File pthFile;
	private final int n;
	/**
	 * Seeds the single Random behind every case, so the same seed, model and settings reproduce
	 * the same cases.
	 */
	public long d_rseed;

	public CreateCases(File pthFile, int n) {
		this.pthFile = pthFile;
		this.n = n;
	}

	public void generate() throws IOException, ClassNotFoundException {
		// Only the last extension is stripped, e.g. "a.b.pth" becomes "a.b"; a name with no dot is
		// left unchanged.
		String pthFilenameNoExt = pthFile.getName().replaceFirst("[.][^.]+$", "");
		String baseName = pthFilenameNoExt + "_variations";
		String installFolder = installFolderOverride != null ? installFolderOverride.getPath() : findInstallFolder();
		if(installFolder == null) {
			System.err.println("Unable to find install folder from: " + CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			return;
		}
		File outputRootFile = new File(pthFile.getParentFile(), baseName);
		// If "x_variations" exists, the loop tries "x_variations1", then "x_variations2", and so
		// on until a name is free.
		int autonum = 1;
		while(outputRootFile.exists()) {
			outputRootFile = new File(pthFile.getParentFile(), baseName + autonum);
			autonum++;
		}
		// mkdir does not create missing parents, but here the parent is the input file's own
		// folder.
		if(! outputRootFile.mkdir()) {
			System.err.println("Unable to create output folder: " + outputRootFile.getPath());
			return;
		}

		MerlinData md = new MerlinData(false);
		try(MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(pthFile)), false, (tp) -> {})) {
			MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
			decisions.pre104UseNewDefaults = () -> false;
			MerlinData rawLoad = ois.readModel(decisions);
			md.loadFrom(rawLoad);
		}

		// Both selections are computed once from the loaded model and reused for every case.
		Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
		Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);
		// Groups position-randomized agents by the room they occupy at load time; this grouping
		// stays fixed for all cases and drives the SAME and UNION rules.
		Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap = new HashMap<>();
		for(EgressAgent ea : posAgents) {
			roomOccMap.putIfAbsent(ea.getRoom(), new HashSet<>());
			roomOccMap.get(ea.getRoom()).add(ea);
		}

		printSummary(md, filters);

		Random rng = new Random(d_rseed);
		List<String> cases = new ArrayList<>();
		// Ids start at 1, so files are named x_1.pth through x_n.pth; with n of zero or less no
		// case is written, but both scripts still are.
		for(int id = 1; id <= n; id++) {
			randomizeAgentPosition(md, rng, roomRule, distPosRule, roomOccMap, posAgents);
			randomizeAgentProfileData(md, rng, propsAgents);

			File caseFile = new File(outputRootFile, pthFilenameNoExt + "_" + id + ".pth");
			cases.add(caseFile.getName());
			// The model is not reloaded, so the next id randomizes from the state just written.
			MerlinIO.writeModel(caseFile.getPath(), md);
		}

		writeRunnerScript(outputRootFile + File.separator + "_run.bat", cases, installFolder);
		writeResultsScript(outputRootFile + File.separator + "_make_plots.bat", cases, installFolder);
	}

	private void writeRunnerScript(String fn, List<String> cases, String installFolder) throws IOException {
		StringBuilder data = new StringBuilder();
		// The name is resolved relative to this class's package on the classpath.
		InputStream instrm = CreateCases.class.getResourceAsStream("runner.bat.template");
		// Reading here and getBytes below both use the platform default charset.
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine())
				data.append(line).append("\n");
		}

		String jreFolder = findJreFolder(installFolder);
		// Each case name is quoted and joined with spaces, e.g. "x_1.pth" "x_2.pth".
		String casesStr = cases.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(" "));
		String content = data.toString();
		content = content.replace("{INSTALL_FOLDER}", installFolder);
		content = content.replace("{JAVA_FOLDER}", jreFolder);
		content = content.replace("{CASES}", casesStr);

		Files.write(Paths.get(fn), content.getBytes());
	}

	private void writeResultsScript(String fn, List<String> cases, String installFolder) throws IOException {
		StringBuilder data = new StringBuilder();
		// Unlike the runner script, this one gets no {CASES} substitution.
		InputStream instrm = CreateCases.class.getResourceAsStream("results.bat.template");
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine())
				data.append(line).append("\n");
		}

		String jreFolder = findJreFolder(installFolder);
		String content = data.toString();
		content = content.replace("{INSTALL_FOLDER}", installFolder);
		content = content.replace("{JAVA_FOLDER}", jreFolder);

		Files.write(Paths.get(fn), content.getBytes());
	}

	/**
	 * Prefers a folder named exactly "jre", then the first subfolder whose name starts with "jre"
	 * in listFiles order, and otherwise returns the "jre" path even though it does not exist.
	 */
	private static String findJreFolder(String installFolder) {
		File root = new File(installFolder);
		File jreFolder = new File(root, "jre");
		if(jreFolder.exists())
			return jreFolder.getPath();
		for(File f : root.listFiles()) {
			if(f.isDirectory() && f.getName().startsWith("jre"))
				return f.getPath();
		}
		return jreFolder.getPath();
	}

	private static String findInstallFolder() {
		// The location path may contain percent escapes such as %20, which are decoded next.
		String applicationDir = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// When running from a jar, the search starts at the jar's folder; from a class directory,
		// the class's path is appended and its parent taken, giving the montecarlo package folder.
		if(applicationDir.endsWith(".jar")) {
			applicationDir = new File(applicationDir).getParent();
		} else {
			applicationDir = applicationDir + CreateCases.class.getName().replace('.', '/');
			applicationDir = new File(applicationDir).getParent();
		}

		// Climbs to the filesystem root and returns null if no ancestor holds testsim.bat.
		for(File currentDir = new File(applicationDir); currentDir != null; currentDir = currentDir.getParentFile()) {
			File test = new File(currentDir, "testsim.bat");
			if(test.exists())
				return currentDir.getPath();
		}
		return null;
	}

	private static void randomizeAgentProfileData(MerlinData md, Random rng, Collection<EgressAgent> occsToRandomize) {
		if(occsToRandomize.isEmpty())
			return;
		Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);

		// Draws follow the model's deep-member order, and each selected agent uses two longs: the
		// profile seed first, then the orientation seed.
		for(EgressAgent ea : allAgents) {
			if(occsToRandomize.contains(ea)) {
				ea.setProfileSeed(rng.nextLong());
				ea.setOrientSeed(rng.nextLong());
			}
		}
	}

	private static void randomizeAgentPosition(MerlinData md, Random rng, RoomRule roomRule, DistPos distPosRule, Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap, Collection<EgressAgent> occsToRandomize) {
		if(occsToRandomize.isEmpty())
			return;
		// Records each agent's location and orientation seed so that all of them can be restored
		// on failure; the distinct parent profiles size the generator.
		Set<OccProfile> profiles = new LinkedHashSet<>();
		Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
		Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();
		for(EgressAgent occ : occsToRandomize) {
			profiles.add(occ.getProfile().getProfParent());
			locMap.put(occ, occ.getLocInfo());
			orientSeedMap.put(occ, occ.getOrientSeed());
		}

		Set<IEgressOccupiable> allUseableRooms = new HashSet<>(md.floors.flatten(IEgressOccupiable.class, (room) -> room.isEnabled() && room.getOccupantsAllowed()));

		BiFunction<Set<IEgressOccupiable>, Collection<EgressAgent>, Boolean> randomize = (comps, occs) -> {
			// Each call builds a fresh generator over the given rooms, sized by the largest
			// diameter among the collected parent profiles.
			OccGenerator occGenerator = new OccGenerator(md, rng, OccGenerator.getModels(comps), OccGenerator.getMaxDiam(profiles), new UnitDouble(0.125, SI.SECOND), 400, null, null);

			// arguments: count, placement method, error action, occupants
			switch(distPosRule) {
			default: assert false; throw new RuntimeException("Unrecognized distPosRule: " + distPosRule);
			case RANDOM: return occGenerator.generate(occs.size(), 1, 2, occs); 
			case UNIFORM: return occGenerator.generate(occs.size(), 0, 2, occs); 
			}
		};

		boolean successful = true;
		if(RoomRule.ANY == roomRule) {
			successful &= randomize.apply(allUseableRooms, occsToRandomize);
		} else if(RoomRule.UNION == roomRule) {
			successful &= randomize.apply(roomOccMap.keySet(), occsToRandomize);
		} else if(RoomRule.SAME == roomRule) {
			// Stops at the first room that fails; the rooms already re-placed are then reverted
			// with the rest.
			for(Map.Entry<IEgressOccupiable, Set<EgressAgent>> entry : roomOccMap.entrySet()) {
				successful &= randomize.apply(Collections.singleton(entry.getKey()), entry.getValue());
				if(! successful)
					break;
			}
		} else {
			assert false;
			throw new RuntimeException("Unrecognized roomRule: " + roomRule);
		}

		// All selected agents are restored, not only those in the failing room, but the Random has
		// still advanced, so later cases draw different values.
		if(! successful) {
			System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
			System.out.println("Occupant positions reverted.");
			for(EgressAgent occ : occsToRandomize) {
				occ.setLocation(locMap.get(occ));
				occ.setOrientSeed(orientSeedMap.get(occ));
			}
		}

	}
	
	/**
	 * Keeps an agent only if it passes each listed filter type present in the map; a filter's own
	 * include flag decides whether the pattern must or must not occur in the path. With no types
	 * given, every agent passes. Example: INCLUDE "Floor 1" with an exclude-flagged EXCLUDE_POS
	 * "Room 2" keeps "Floor 1/Room 1/Occ 3" for position randomization but drops "Floor 1/Room
	 * 2/Occ 4".
	 */
	private static Collection<EgressAgent> getAgents(MerlinData md, Map<PathFilterType, PathFilter> allFiltersMap, PathFilterType... filterTypes)
	{
		return md.agents.flatten(EgressAgent.class, (agent) -> {
			String path = getPath(md, agent);
			for(PathFilterType filterType : filterTypes) {
				if(! allFiltersMap.containsKey(filterType))
					continue;
				PathFilter filter = allFiltersMap.get(filterType);
				if(filter.include && ! path.contains(filter.pattern))
					return false;
				if((! filter.include) && path.contains(filter.pattern))
					return false;
			}
			return true;
		});
	}
	
	private static String getPath(MerlinData md, EgressAgent agent) {
		// Each path element is cast to INamed, and the names are joined with "/".
		Object[] pathObj = md.hierarchy.getPath(agent, md, false);
		return Arrays.stream(pathObj).map( (obj) -> ((INamed) obj).getName()).collect(Collectors.joining("/"));
	}

	private void printSummary(MerlinData md, Map<PathFilterType, PathFilter> filters)
	{
		if(RoomRule.ANY == roomRule)
			System.out.print("\n\nOccupant positions will be distributed between all rooms.\n");
		if(DistPos.UNIFORM == distPosRule)
			System.out.print("\n\nOccupant position distribution will be uniform.\n");

		// Passing no filter types lists every agent, so the table covers the whole model.
		Collection<EgressAgent> allAgents = getAgents(md, filters);
		Collection<EgressAgent> topFilter = getAgents(md, filters, PathFilterType.INCLUDE, PathFilterType.EXCLUDE);
		Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
		Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);

		System.out.printf("%n%-50s %-10s %-10s %-10s %n",
				"Id", "Include", "Rng Pos", "Rng Props"
		);

		for(EgressAgent agent : allAgents) {
			System.out.printf("%-50s %-10s %-10s %-10s %n",
					getPath(md, agent),
					topFilter.contains(agent) ? "yes" : "no",
					posAgents.contains(agent) ? "yes" : "no",
					propsAgents.contains(agent) ? "yes" : "no"
			);
		}
	}

	/**
	 * An include value of true requires the pattern as a substring of the agent path, and false
	 * forbids it.
	 */
	public static class PathFilter {
		public final boolean include;
		public final String pattern;
		public PathFilter(boolean include, String pattern) {
			super();
			this.include = include;
			this.pattern = pattern;
		}

	}
}
