/*
 * Builds the end-of-run summary of a simulation held in a KB, either as aligned text tables or as
 * a JSON object. The text path (printSummary) and the JSON path (getSummaryAsJson) read the same
 * KB data in the same order: completion times and travel distances, each overall and then per
 * behavior and per profile, then attractor and occupant target times, door flow rates and room
 * usage. Each grouped table is described by a GroupStatInfo. getReportingGroups splits its agents
 * into groups sorted by name, and each group, plus a final all-agents row, is reduced with
 * QuantityStats.getStats. printTsvReport renders those results as TsvOutput rows, and
 * addGroupStatsReportJson renders them as a JSON array.
 */
package inferno.sim.output;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccStats;
import inferno.sim.OccStats.PerAgentData;
import inferno.sim.OccStats.QuantityStats;
import inferno.sim.OccStats.ValueFunction;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

public class SummaryWriter {
    private static final Logger LOGGER = Logger.getLogger(SummaryWriter.class.getName());
    /**
     * Pattern "#0.00" keeps at least one integer digit and exactly two decimals, so 0.5 becomes
     * "0.50" and 1234.567 becomes "1234.57". Every numeric value written as a string in the JSON
     * output goes through this shared instance.
     */
    private static final NumberFormat formatter = new DecimalFormat("#0.00");

    /**
     * Writes the long-form summary to the file named by the out_summary parameter.
     * Try-with-resources closes the stream even if printSummary throws partway through.
     */
    public static void printSummary(KB kb, TimeAccum timeAccum) throws FileNotFoundException {
        try (PrintStream strm = Output.openTxtStream(kb.getParams().out_summary)) {
            printSummary(strm, kb, true, timeAccum);
        }
    }

    /**
     * Renders the short-form summary into memory and emits it as one info message on the class
     * logger. The short form stops after the distance tables, so component counts, timings and the
     * attractor, target, door and room tables are left out.
     */
    public static void logSummary(Logger logger, KB kb, TimeAccum timeAccum) throws FileNotFoundException,
            UnsupportedEncodingException, IOException {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // The same charset is used to encode the PrintStream and to decode the bytes, so
            // non-ASCII agent or group names come back unchanged.
            final String charset = "UTF-8";
            PrintStream pstream = new PrintStream(stream, false, charset);
            printSummary(pstream, kb, false, timeAccum);
            // Flushing before toByteArray ensures every byte written through the PrintStream has
            // reached the byte buffer that is then read.
            pstream.flush();
            LOGGER.info(new String(stream.toByteArray(), charset));
        }
    }

    /**
     * Sections are written in a fixed order. With longform false, the method returns after the
     * movement-distance-by-profile table; with longform true, it continues with model size,
     * optional timings and the usage tables.
     */
    public static void printSummary(PrintStream strm, KB kb, boolean longform, TimeAccum timeAccum) {
        final OccStats stats = kb.getOccStats();

        // Function for printing out an agent's name, for use with printf
        Function<OccAgent, String> printAgent = a -> a != null ? "\"" + a.getName() + "\"" : "";

        strm.println();
        strm.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
        strm.println();
        strm.printf(Intl.intl("Simulation:         %s%n"), getBaseName(kb));
        strm.printf(Intl.intl("Version:            %s%n"), "2022.1.0413");
        strm.printf(Intl.intl("Mode:               %s%n"), getModeDesc(kb));
        strm.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
        strm.println();

        final Collection<Tag> completionTags = kb.getCompletionTags();
        // Each completed entry is a pair whose first element (v1) is the agent. All completion and
        // per-group distance tables below use only these agents.
        final Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);
        // The completed and not-completed counts are printed only when some agent never completed.
        // For example, 10 agents ever with 8 completed prints "Completed: 8" and "Did not
        // Complete: 2". Otherwise this block prints nothing but the blank line.
        if (completedAgents.size() < kb.getAllAgentsEver().size()) {
            int completed = completedAgents.size();
            int didNotComplete = kb.getAllAgentsEver().size() - completed;
            strm.printf(Intl.intl("  Completed:          %d%n"), completed);
            strm.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), didNotComplete);
        }
        strm.println();

        // An agent's completion time is whatever getTagTime reports for that agent against the
        // model's completion tags.
        final ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags);
        final QuantityStats<OccAgent> compTimes = QuantityStats.getStats(completedAgents, compTime);
        strm.printf(Intl.intl("Completion Times for All Occupants (s):%n"));
        strm.printf(Intl.intl("  Min:              %5.1f %s%n"), compTimes.min, printAgent.apply(compTimes.minElement));
        strm.printf(Intl.intl("  Max:              %5.1f %s%n"), compTimes.max, printAgent.apply(compTimes.maxElement));
        strm.printf(Intl.intl("  Average:          %5.1f%n"), compTimes.avg);
        strm.printf(Intl.intl("  StdDev:           %5.1f%n"), compTimes.stddev);
        strm.println();

        // Each agent lands in exactly one group, its behavior or its parent profile. The singleton
        // wraps that single group because GroupStatInfo expects a collection, which lets attractor
        // reports place one agent in several groups.
        Function<OccAgent, Collection<BehaviorSim>> groupByBehavior
                = oa -> Collections.singleton(oa.getOcc().behavior);
        Function<OccAgent, Collection<OccProfileSim>> groupByProfile
                = oa -> Collections.singleton(oa.getOcc().parentProfile);

        strm.println(Intl.intl("Completion Times by Behavior (s):"));
        // The value lambda ignores the group because an agent's completion time is the same
        // whichever group it is in. The trailing compTime feeds the *all behaviors* row.
        printTsvReport(strm, new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedAgents, groupByBehavior,
                b -> b.name, (oa, behavior) -> compTime.getValue(oa), compTime), Intl.intl("Behavior"));

        strm.println(Intl.intl("Completion Times by Profile (s):"));
        printTsvReport(strm, new GroupStatInfo<>(Intl.intl("*all profiles*"), completedAgents, groupByProfile,
                p -> p.getName(), (oa, profile) -> compTime.getValue(oa), compTime), Intl.intl("Profile"));

        // Overall distance statistics come from OccStats.getTravelDistanceStats, not from
        // completedAgents as in the per-group distance tables that follow.
        final QuantityStats<OccAgent> travelDistances = stats.getTravelDistanceStats(kb);
        strm.printf(Intl.intl("Travel Distances for All Occupants (m):%n"));
        strm.printf(Intl.intl("  Min:              %5.1f %s%n"), travelDistances.min,
                printAgent.apply(travelDistances.minElement));
        strm.printf(Intl.intl("  Max:              %5.1f %s%n"), travelDistances.max,
                printAgent.apply(travelDistances.maxElement));
        strm.printf(Intl.intl("  Average:          %5.1f%n"), travelDistances.avg);
        strm.printf(Intl.intl("  StdDev:           %5.1f%n"), travelDistances.stddev);
        strm.println();

        // Per-group distances use each occupant's accumulated totalDistanceMeters.
        final ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;

        strm.printf(Intl.intl("Movement Distance by Behavior (m):%n"));
        printTsvReport(strm, new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedAgents, groupByBehavior,
                b -> b.name, (oa, behavior) -> travelDist.getValue(oa), travelDist), Intl.intl("Behavior"));

        strm.printf(Intl.intl("Movement Distance by Profile (m):%n"));
        printTsvReport(strm, new GroupStatInfo<>(Intl.intl("*all profiles*"), completedAgents, groupByProfile,
                p -> p.getName(), (oa, profile) -> travelDist.getValue(oa), travelDist), Intl.intl("Profile"));

        // The short form, used by logSummary, ends here.
        if (!longform) {
            return;
        }

        // Both timings are always read from the accumulator under the keys "STARTUP" and
        // "SIMULATION", but they are printed only when the INCLUDE_TOUT system property is set.
        double startup_time = timeAccum.getTime("STARTUP");
        double cpu_time = timeAccum.getTime("SIMULATION");
        strm.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
        strm.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
        strm.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);
        if (SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
            strm.printf(Intl.intl("Startup Time:       %1.1fs%n"), startup_time);
            strm.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpu_time);
        }
        strm.println();

        // The attractor table is written only when the model has at least one attractor, so models
        // without attractors get no empty table.
        if (!kb.getAllAttractors().isEmpty()) {
            strm.println();
            strm.println(Intl.intl("Attractor Usage Times (s):"));
            printTsvReport(strm, getAttrGroupStatInfo(kb), Intl.intl("Attractor"));
            strm.println();
        }

        // The active and reserved occupant target tables share this guard, so they always appear
        // together or not at all.
        if (!kb.getOccTargets().getAll().isEmpty()) {
            strm.println();
            strm.println(Intl.intl("Occupant Target Active Usage Times (s):"));
            printTsvReport(strm, getActiveOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
            strm.println();

            strm.println(Intl.intl("Occupant Target Reserved Times (s):"));
            printTsvReport(strm, getReservedOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
            strm.println();
        }

        strm.println(Intl.intl("Door Flow Rates:"));

        // The table has two header rows: column names first, then the units of each column.
        TsvOutput doorFlowRates = new TsvOutput();
        doorFlowRates.addRow(Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"),
                Intl.intl("Total_Use"), Intl.intl("Flow_Avg"));
        doorFlowRates.addRow("", "(s)", "(s)", "", "(pers)", "(pers/s)");

        for (ANode n : kb.getDoorNodes()) {
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            String nLast = n.getNameLastPersonExited();
            int usage = n.getTotalUsage();

            // Nine spaces match the width of the "%9.2f" format, so a blank flow keeps the column
            // aligned.
            String flow = "         ";
            // A flow rate is computed only when the door's active span exceeds one second, which
            // also avoids division by zero. For example, 30 uses between 10.0 s and 25.0 s gives
            // 30 / 15 = 2.00 pers/s, while a span of 0.8 s leaves the cell blank.
            if (1.0 < tLast - tFirst) {
                flow = String.format("%9.2f", (double) usage / (tLast - tFirst));
            }

            // When no one has exited, the null last-exiter name becomes five spaces to hold the
            // column.
            doorFlowRates.addRow(n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast),
                    nLast != null ? nLast : "     ", Integer.toString(usage), flow);
        }
        strm.println(doorFlowRates.toString());

        strm.println(Intl.intl("Room Usage:"));

        TsvOutput roomUsage = new TsvOutput();
        roomUsage.addRow(Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"),
                Intl.intl("Total_Use"));
        roomUsage.addRow("", "(s)", "(s)", "", "(pers)");

        // The loop covers every node but skips doors, so each door appears only in the door flow
        // table above.
        for (ANode n : kb.getNodes()) {
            if (n.isDoor()) {
                continue;
            }
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            int usage = n.getTotalUsage();
            String nLast = n.getNameLastPersonExited();

            roomUsage.addRow(n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast),
                    nLast != null ? nLast : "     ", Integer.toString(usage));
        }
        strm.println(roomUsage.toString());
    }

    /**
     * Builds a GroupStatInfo over all agents ever, not just completed ones, from a per-agent map
     * of item to time. An agent with an empty map goes into a single null group, labelled noneStr,
     * whose value is the agent's existence time. An agent that used several items appears in each
     * of their groups. For example, an agent with {A:12.0, B:3.5} contributes 12.0 to A, 3.5 to B
     * and 15.5 to the all row. An agent with {} contributes its existence time to the noneStr row
     * and 0.0 to the all row.
     */
    private static <T> GroupStatInfo<T> getGroupStatInfoFromTimeMap(KB kb, String allStr, String noneStr,
            Function<PerAgentData, Map<T, Double>> getMap, Function<T, String> getName) {
        return new GroupStatInfo<>(allStr, kb.getAllAgentsEver(),
                // For each agent, list the things it should be grouped by
                oa -> getMap.apply(oa.getStats()).isEmpty() ? Collections.singleton(null) : getMap.apply(oa.getStats())
                        .keySet(),
                // Determine what name to use for the grouped items.
                // Since we can include "not in an attractor" in this list,
                // handle nulls specially.
                attr -> attr != null ? getName.apply(attr) : noneStr,
                // Use either the time spent in an attractor, or the overall
                // time the occupant is in the simulation
                (oa, attr) -> attr != null ? getMap.apply(oa.getStats()).getOrDefault(attr, 0.0) : kb.getOccStats()
                        .getExistanceTime(kb, oa),
                // The summary stat: total time spent in the mapped items
                oa -> getTotalTime(getMap.apply(oa.getStats())));
    }

    /**
     * Sums every time in the map; an empty map gives 0.0.
     */
    private static double getTotalTime(Map<?, Double> timeMap) {
        return timeMap.values().stream().mapToDouble(d -> d).sum();
    }

    /**
     * Attractor groups come from each agent's attractorTime map and are labelled by the
     * attractor's name.
     */
    private static GroupStatInfo<AttractorSim> getAttrGroupStatInfo(KB kb) {
        return getGroupStatInfoFromTimeMap(kb, Intl.intl("*all used attractors*"), Intl.intl("*no attractors*"),
                s -> s.attractorTime, attr -> attr.name);
    }

    /**
     * Active and reserved reports differ only in which per-agent map they read; labels and
     * grouping are identical.
     */
    private static GroupStatInfo<OccTarget> getActiveOccTargetGroupStats(KB kb) {
        return getOccTargetGroupStats(kb, s -> s.occTargetTimeActive);
    }

    private static GroupStatInfo<OccTarget> getReservedOccTargetGroupStats(KB kb) {
        return getOccTargetGroupStats(kb, s -> s.occTargetTimeReserved);
    }

    private static GroupStatInfo<OccTarget>
            getOccTargetGroupStats(KB kb, Function<PerAgentData, Map<OccTarget, Double>> getMap) {
        return getGroupStatInfoFromTimeMap(kb, Intl.intl("*all used occupant targets*"),
                Intl.intl("*no occupant targets*"), getMap, target -> target.name);
    }

    /**
     * Writes one row per group in sorted order, then the allName row last. Count is the number of
     * agents in the group. Min_Name and Max_Name are the quoted names of the agents holding those
     * extremes, or empty when no agent is given.
     */
    private static <GroupT> void printTsvReport(PrintStream strm, GroupStatInfo<GroupT> gi, String typeName) {
        final Function<OccAgent, String> quoteAgent = a -> a != null ? "\"" + a.getName() + "\"" : "";
        String[] statCols = { typeName, Intl.intl("Count"), Intl.intl("Min"), Intl.intl("Min_Name"), Intl.intl("Max"),
                Intl.intl("Max_Name"), Intl.intl("Avg"), Intl.intl("StdDev") };

        // Groups come back already sorted by display name, with a null group last, so rows need no
        // further ordering here.
        Map<GroupT, Collection<OccAgent>> groups = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter);

        TsvOutput tsv = new TsvOutput();
        tsv.addRow(statCols);

        TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addStats
                = (groupName, groupAgents, result) -> {
                    tsv.addRow(groupName, Integer.toString(groupAgents.size()), String.format("%.1f", result.min),
                            quoteAgent.apply(result.minElement), String.format("%.1f", result.max),
                            quoteAgent.apply(result.maxElement), String.format("%.1f", result.avg),
                            String.format("%.1f", result.stddev));

                    if (result.min == 0) {
                        LOGGER.log(Level.INFO, "...");
                    }
                };

        List<QuantityStats<OccAgent>> allStats = new ArrayList<>(groups.size());
        for (Map.Entry<GroupT, Collection<OccAgent>> entry : groups.entrySet()) {
            GroupT group = entry.getKey();
            // The lambda captures the current group, so valueFunc can return the agent's value for
            // that specific item, such as its time in one particular attractor.
            QuantityStats<OccAgent> result = QuantityStats.getStats(entry.getValue(),
                    oa -> gi.valueFunc.apply(oa, group));
            allStats.add(result);
            addStats.accept(gi.groupFormatter.apply(group), entry.getValue(), result);
        }
        // The all row is computed over gi.agents with getAllStats. An agent that sits in two
        // attractor groups is therefore counted once here but once in each of those group rows.
        addStats.accept(gi.allName, gi.agents, QuantityStats.getStats(gi.agents, gi.getAllStats));

        strm.println(tsv.toString());
    }

    // all json methods
    public static void printSummaryJson(KB kb, TimeAccum timeAccum) throws FileNotFoundException {
        // The whole summary is written as a single JSON line to the file named by
        // out_summary_json, and the stream is closed by try-with-resources.
        try (PrintStream strmSummary = Output.openTxtStream(kb.getParams().out_summary_json)) {
            JSONObject obj = getSummaryAsJson(kb, timeAccum);
            strmSummary.println(obj.toJSONString());
        }
    }

    // Convenience function for printing the name of an agent, if it exists.
    private static String printAgent(OccAgent a) {
        // Unlike the quoted names in the text tables, the name is returned bare because the JSON
        // encoder quotes string values itself.
        return a != null ? a.getName() : "";
    }

    /**
     * Produces the JSON counterpart of the long-form text summary. Unchecked warnings are
     * suppressed because json-simple's JSONObject and JSONArray are raw collections. Startup and
     * CPU times are always included here as one-decimal strings, with no property check. The
     * "Completed" and "Did not Complete" keys appear only when some agent did not complete.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getSummaryAsJson(KB kb, TimeAccum timeAccum) {
        JSONObject obj = new JSONObject();
        obj.put("simulation", getBaseName(kb));
        obj.put("version", "2022.1.0413");
        obj.put("mode", getModeDesc(kb));
        obj.put("total_occupants", kb.getOccs().size());
        obj.put("components_all", kb.getNodes().size());
        obj.put("components_doors", kb.getDoorNodes().size());
        obj.put("triangles", kb.getMesh().getTris().length);
        // Times are stored as preformatted strings, for example 12.34 s becomes "12.3", not as
        // JSON numbers.
        obj.put("startup_time", String.format("%1.1f", timeAccum.getTime("STARTUP")));
        obj.put("cpu_time", String.format("%1.1f", timeAccum.getTime("SIMULATION")));

        final Collection<Tag> completionTags = kb.getCompletionTags();
        final Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);
        if (completedAgents.size() < kb.getAllAgentsEver().size()) {
            int completed = completedAgents.size();
            int didNotComplete = kb.getAllAgentsEver().size() - completed;
            obj.put("Completed", completed);
            obj.put("Did not Complete", didNotComplete);
        }

        //Completion Times
        final ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags);
        // Stored under "completion_times_all" as an object with min, max, average and stdDev
        // entries; see addStatsReportJson.
        addStatsReportJson(obj, kb, "completion_times_all", "time", QuantityStats.getStats(completedAgents, compTime));

        Function<OccAgent, Collection<BehaviorSim>> groupByBehavior
                = oa -> Collections.singleton(oa.getOcc().behavior);

        addGroupStatsReportJson(obj, new StatsKeys("completion_times_behavior", "behavior", "time"),
                new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedAgents, groupByBehavior, b -> b.name,
                        (oa, group) -> compTime.getValue(oa), compTime));

        Function<OccAgent, Collection<OccProfileSim>> groupByProfile
                = oa -> Collections.singleton(oa.getOcc().parentProfile);

        addGroupStatsReportJson(obj, new StatsKeys("completion_times_profile", "profile", "time"),
                new GroupStatInfo<>(Intl.intl("*all profiles*"), completedAgents, groupByProfile, p -> p.getName(),
                        (oa, group) -> compTime.getValue(oa), compTime));

        //Travel Distances
        final OccStats stats = kb.getOccStats();
        // As in the text form, the overall distance statistics come from OccStats rather than from
        // completedAgents.
        addStatsReportJson(obj, kb, "movement_distances_all", "distance", stats.getTravelDistanceStats(kb));

        final ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;
        addGroupStatsReportJson(obj, new StatsKeys("movement_distances_behavior", "behavior", "distance"),
                new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedAgents, groupByBehavior, b -> b.name,
                        (oa, group) -> travelDist.getValue(oa), travelDist));

        addGroupStatsReportJson(obj, new StatsKeys("movement_distance_profile", "profile", "distance"),
                new GroupStatInfo<>(Intl.intl("*all profiles*"), completedAgents, groupByProfile, p -> p.getName(),
                        (oa, group) -> travelDist.getValue(oa), travelDist));

        if (!kb.getAllAttractors().isEmpty()) {
            addGroupStatsReportJson(obj, new StatsKeys("attractor_usage_time", "attractor", "time"),
                    getAttrGroupStatInfo(kb));
        }

        if (!kb.getOccTargets().getAll().isEmpty()) {
            addGroupStatsReportJson(obj,
                    new StatsKeys(
                            "occupant_locations_active_usage_time",
                            "occupant_location",
                            "time"),
                    getActiveOccTargetGroupStats(kb));
            addGroupStatsReportJson(obj,
                    new StatsKeys(
                            "occupant_locations_reserved_time",
                            "occupant_location",
                            "time"),
                    getReservedOccTargetGroupStats(kb));
        }

        //Door Flow Rates
        JSONArray dfrArray = new JSONArray();
        for (ANode n : kb.getDoorNodes()) {
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            String nLast = n.getNameLastPersonExited();
            int usage = n.getTotalUsage();

            // flow_avg stays an empty string unless the door's span exceeds one second. Otherwise
            // it is the two-decimal usage rate, for example 30 uses over 15 s gives "2.00".
            String flow = "";
            if (1.0 < tLast - tFirst) {
                flow = formatter.format((double) usage / (tLast - tFirst));
            }
            JSONObject doorFlowRateItems = new JSONObject();
            doorFlowRateItems.put("door", n.annotatedName);
            // Entry and exit times are two-decimal strings from the shared formatter, while
            // total_use is stored as an integer.
            doorFlowRateItems.put("first_in", formatter.format(tFirst));
            doorFlowRateItems.put("last_out", formatter.format(tLast));
            doorFlowRateItems.put("last_out_name", nLast != null ? nLast : "");
            doorFlowRateItems.put("total_use", usage);
            doorFlowRateItems.put("flow_avg", flow);
            dfrArray.add(doorFlowRateItems);
        }
        obj.put("door_flow_rates", dfrArray);

        //Room Usage
        JSONArray ruArray = new JSONArray();
        // Doors are skipped, so each door appears only in door_flow_rates and never in room_usage.
        for (ANode n : kb.getNodes()) {
            if (n.isDoor()) {
                continue;
            }
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            int usage = n.getTotalUsage();
            String nLast = n.getNameLastPersonExited();
            JSONObject roomUsageItems = new JSONObject();
            roomUsageItems.put("room", n.annotatedName);
            roomUsageItems.put("first_in", formatter.format(tFirst));
            roomUsageItems.put("last_out", formatter.format(tLast));
            roomUsageItems.put("last_out_name", (nLast != null ? nLast : "     "));
            roomUsageItems.put("total_use", usage);
            ruArray.add(roomUsageItems);
        }
        obj.put("room_usage", ruArray);
        return obj;
    }

    /**
     * Adds obj[statsName] = {min:{quantityName, name}, max:{quantityName, name}, average, stdDev},
     * with all numbers as two-decimal strings. For quantityName "distance", min might read
     * {"distance":"3.20","name":"Occ 1"}. The wrapper objects each hold a single key, so putAll
     * merges just that key into the parent object.
     */
    @SuppressWarnings("unchecked")
    private static void addStatsReportJson(JSONObject obj, KB kb, String statsName, String quantityName,
            QuantityStats<OccAgent> quantityStats) {
        JSONObject moveDistance = new JSONObject();
        JSONObject moveDistanceItems = new JSONObject();
        JSONObject movemin = new JSONObject();
        JSONObject moveminItems = new JSONObject();
        moveminItems.put(quantityName, formatter.format(quantityStats.min));
        moveminItems.put("name", printAgent(quantityStats.minElement));
        movemin.put("min", moveminItems);
        moveDistanceItems.putAll(movemin);
        JSONObject movemax = new JSONObject();
        JSONObject movemaxItems = new JSONObject();
        movemaxItems.put(quantityName, formatter.format(quantityStats.max));
        movemaxItems.put("name", printAgent(quantityStats.maxElement));
        movemax.put("max", movemaxItems);
        moveDistanceItems.putAll(movemax);
        moveDistanceItems.put("average", formatter.format(quantityStats.avg));
        moveDistanceItems.put("stdDev", formatter.format(quantityStats.stddev));
        moveDistance.put(statsName, moveDistanceItems);
        obj.putAll(moveDistance);
    }

    /**
     * Stores under statsKeys.category an array with one object per group in sorted order, then the
     * allName entry last. Each object holds groupType: name, count, min and max as {quantityName,
     * name}, avg and stdDev. Note the key "avg" here, where addStatsReportJson uses "average".
     */
    @SuppressWarnings("unchecked")
    private static <GroupT> void addGroupStatsReportJson(JSONObject obj, StatsKeys statsKeys, GroupStatInfo<GroupT> gi) {
        JSONArray groupArray = new JSONArray();
        Map<GroupT, Collection<OccAgent>> groupsB = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter);

        TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addEntry
                = (groupName, groupAgents, gStats) -> {
                    JSONObject minItems = new JSONObject();
                    minItems.put(statsKeys.quantityName, formatter.format(gStats.min));
                    minItems.put("name", printAgent(gStats.minElement));
                    JSONObject maxItems = new JSONObject();
                    maxItems.put(statsKeys.quantityName, formatter.format(gStats.max));
                    maxItems.put("name", printAgent(gStats.maxElement));
                    JSONObject completeTimeBehaviorItems = new JSONObject();
                    completeTimeBehaviorItems.put(statsKeys.groupType, groupName);
                    completeTimeBehaviorItems.put("count", groupAgents.size());
                    completeTimeBehaviorItems.put("min", minItems);
                    completeTimeBehaviorItems.put("max", maxItems);
                    completeTimeBehaviorItems.put("avg", formatter.format(gStats.avg));
                    completeTimeBehaviorItems.put("stdDev", formatter.format(gStats.stddev));
                    groupArray.add(completeTimeBehaviorItems);
                };

        for (Map.Entry<GroupT, Collection<OccAgent>> entry : groupsB.entrySet()) {
            GroupT group = entry.getKey();
            QuantityStats<OccAgent> groupStats = QuantityStats.getStats(entry.getValue(),
                    oa -> gi.valueFunc.apply(oa, group));
            addEntry.accept(gi.groupFormatter.apply(group), entry.getValue(), groupStats);
        }
        addEntry.accept(gi.allName, gi.agents, QuantityStats.getStats(gi.agents, gi.getAllStats));
        obj.put(statsKeys.category, groupArray);
    }

    /**
     * Groups agents and returns the groups ordered for reporting. Any agent collection may be
     * passed; the attractor and occupant target reports pass all agents ever, not just completed
     * ones. An agent is added once to each group its groupFunc returns.
     */
    private static <GroupT> Map<GroupT, Collection<OccAgent>> getReportingGroups(
            Collection<OccAgent> completedAgents, Function<OccAgent, Collection<GroupT>> groupFunc,
            Function<GroupT, String> groupFormatter) {
        // IdentityHashMap keys compare by reference, so two distinct group objects with equal
        // names stay as separate rows. It also accepts the null key used for the "no attractors"
        // or "no occupant targets" group.
        Map<GroupT, List<OccAgent>> groups = new IdentityHashMap<>();

        for (OccAgent oa : completedAgents) {
            // For each agent, determine which groups it belongs to
            Collection<GroupT> names = groupFunc.apply(oa);
            for (GroupT name : names) {
                groups.computeIfAbsent(name, key -> new ArrayList<>()).add(oa);
            }
        }

        List<GroupT> names = new ArrayList<>(groups.keySet());
        // Groups are sorted by formatted name using case-sensitive String.compareTo, with the null
        // group placed last. The g1 == g2 test also handles both being null. For example, names
        // "Exit B", "Exit A" and null sort to "Exit A", "Exit B", null.
        Collections.sort(names, (g1, g2) -> {
            if (g1 == g2) {
                return 0;
            } else if (g1 == null) {
                return +1;
            } else if (g2 == null) {
                return -1;
            }
            return groupFormatter.apply(g1).compareTo(groupFormatter.apply(g2));
        });

        // Groups are inserted in sorted order, and both report methods emit rows in this map's
        // iteration order.
        Map<GroupT, Collection<OccAgent>> sortedGroups = new LinkedIdentityHashMap<>();
        for (GroupT name : names) {
            // remove hands each agent list over to the sorted map as it goes.
            sortedGroups.put(name, groups.remove(name));
        }

        return sortedGroups;
    }

    /**
     * Returns the last path segment of out_snapshot_base using the platform file separator. With
     * no separator, lastIndexOf gives -1, so the substring starts at 0 and the whole string is
     * kept. On a '/' platform, "runs/model/out" becomes "out".
     */
    private static String getBaseName(KB kb) {
        String name = kb.getParams().out_snapshot_base;
        name = name.substring(name.lastIndexOf(System.getProperty("file.separator")) + 1);
        return name;
    }

    /**
     * Reactive steering reports "Steering (Flow-limited)" when the number of queuing doors equals
     * the number of door nodes, which includes the case of zero doors of both kinds. For example,
     * 4 doors with 4 queuing gives Flow-limited, while 3 queuing gives plain Steering. Without
     * reactive steering, handle_collisions chooses between the two SFPE labels.
     */
    private static String getModeDesc(KB kb) {
        Param param = kb.getParams();
        if (param.reactive_steering) {
            if (kb.getQueuingDoors().size() == kb.getDoorNodes().size()) {
                return Intl.intl("Steering (Flow-limited)");
            }
            return Intl.intl("Steering");
        }
        return param.handle_collisions ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
    }

    /**
     * Key names for one grouped JSON report: category is the top-level key, groupType is the key
     * holding each entry's group name, and quantityName is the key for the value inside min and
     * max.
     */
    private static class StatsKeys {
        public final String category;
        public final String groupType;
        public final String quantityName;

        public StatsKeys(String category, String groupType, String quantName) {
            this.category = category;
            this.groupType = groupType;
            this.quantityName = quantName;
        }
    }

    /**
     * Describes one grouped report. agents are both split into groups and summarised as a whole.
     * groupFunc gives each agent's groups, possibly several, or a null group. groupFormatter names
     * a group and also drives the sort order. valueFunc gives an agent's value within one group.
     * getAllStats gives the agent's value for the final allName row.
     */
    private static class GroupStatInfo<GroupT> {
        public final String allName;
        public final Collection<OccAgent> agents;
        public final Function<OccAgent, Collection<GroupT>> groupFunc;
        public final Function<GroupT, String> groupFormatter;
        /**
         * The "? super GroupT" bound lets one lambda that ignores its group argument serve several
         * group types.
         */
        public final BiFunction<OccAgent, ? super GroupT, Double> valueFunc;
        public final ValueFunction<OccAgent> getAllStats;

        public GroupStatInfo(String allName, Collection<OccAgent> agents,
                Function<OccAgent, Collection<GroupT>> groupFunc, Function<GroupT, String> groupFormatter,
                BiFunction<OccAgent, ? super GroupT, Double> valueFunc, ValueFunction<OccAgent> getAllStats) {
            this.allName = allName;
            this.agents = agents;
            this.groupFunc = groupFunc;
            this.groupFormatter = groupFormatter;
            this.valueFunc = valueFunc;
            this.getAllStats = getAllStats;
        }
    }
}
