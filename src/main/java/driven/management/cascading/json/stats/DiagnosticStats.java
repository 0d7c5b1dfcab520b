/*
 * Holds one slice's counts and nested counter groups, merges other instances into a running total,
 * and writes the result as number fields into a JSON object. Values come in through the public
 * fields and putCounters, addInto sums another instance into this one, and finalizeAndWriteToJson
 * emits the result. Each counter value has a matching entry in a parallel map that records how
 * many contributions were summed into it.
 */
package driven.management.cascading.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// container for counters which will go into the json export of each slice
public class DiagnosticStats {
    /**
     * A null field means no value was reported. It is left out of the output, and merging treats
     * it as absent rather than as zero.
     */
    public Long bytesRead = null;
    public Long bytesWritten = null;
    public Long tuplesRead = null;
    public Long tuplesWritten = null;
    public Long tuplesTrapped = null;
    public Long tuplesSpilled = null;
    public Long taskRetryCount = null;
    public Long maxMemoryUsage = null;
    public Long countMappers = null;
    public Long countReducers = null;

    // Map<Counter Group Name --> Map<Counter Name --> Counter Value>>
    private Map<String, Map<String, Long>> counters = new HashMap<String, Map<String, Long>>();
    /**
     * Uses the same group and counter keys as counters, but each value is the number of
     * contributions summed in. putCounters sets it to 1 and addCounters adds the counts, so
     * merging two freshly put slices gives 2.
     */
    private Map<String, Map<String, Long>> countersCounts = new HashMap<String, Map<String, Long>>();

    /**
     * Writes fields only, so the caller must already have started a JSON object and must close it
     * afterwards. Null fields are skipped rather than written as 0 or null.
     */
    public void finalizeAndWriteToJson(JsonGenerator jsonGenerator, boolean includeCounters) throws JsonProcessingException, IOException {
        if (tuplesRead != null) {
            jsonGenerator.writeNumberField(StatsFields.TUPLES_READ, tuplesRead);
        }
        if (tuplesWritten != null) {
            jsonGenerator.writeNumberField(StatsFields.TUPLES_WRITTEN, tuplesWritten);
        }
        if (tuplesTrapped != null) {
            jsonGenerator.writeNumberField(StatsFields.TUPLES_TRAPPED, tuplesTrapped);
        }
        if (tuplesSpilled != null) {
            jsonGenerator.writeNumberField(StatsFields.TUPLES_SPILLED, tuplesSpilled);
        }
        if (taskRetryCount != null) {
            jsonGenerator.writeNumberField(StatsFields.TASK_RETRY_COUNT, taskRetryCount);
        }
        if (maxMemoryUsage != null) {
            jsonGenerator.writeNumberField(StatsFields.MAX_MEMORY_USAGE, maxMemoryUsage);
        }
        if (countMappers != null) {
            jsonGenerator.writeNumberField(StatsFields.COUNT_MAPPERS, countMappers);
        }
        if (countReducers != null) {
            jsonGenerator.writeNumberField(StatsFields.COUNT_REDUCERS, countReducers);
        }
        if (bytesRead != null) {
            jsonGenerator.writeNumberField(StatsFields.BYTES_READ, bytesRead);
        }
        if (bytesWritten != null) {
            jsonGenerator.writeNumberField(StatsFields.BYTES_WRITTEN, bytesWritten);
        }

        // With includeCounters false, no counter objects are written at all, not even empty ones.
        if (includeCounters) {
            writeCounters(jsonGenerator);
        }
    }

    /**
     * Writes two sibling objects keyed by group name, and Jackson's writeObjectField serializes
     * each group map as an object of counter name to number. Dots in group names become colons, so
     * a group a.b.C is written as a:b:C. Empty maps still produce empty objects.
     */
    private void writeCounters(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart(StatsFields.COUNTERS);
        for (String group : counters.keySet()) {
            jsonGenerator.writeObjectField(group.replace('.', ':'), counters.get(group));
        }
        jsonGenerator.writeEndObject(); // close Counters object

        jsonGenerator.writeObjectFieldStart(StatsFields.COUNTERS_COUNTS);
        for (String group : countersCounts.keySet()) {
            jsonGenerator.writeObjectField(group.replace('.', ':'), countersCounts.get(group));
        }
        jsonGenerator.writeEndObject(); // close Counters Counts object
    }

    /**
     * Merges another instance in place, and the argument is only read. A numeric field is summed
     * when both sides are set, copied when only the argument's is set, and left as it is when the
     * argument's is null: 3 plus null stays 3, and null plus 4 becomes 4.
     */
    public void addInto(DiagnosticStats stats) {

        if (stats.bytesRead != null) {
            bytesRead          = (bytesRead == null ?          stats.bytesRead :      bytesRead + stats.bytesRead);
        }
        if (stats.bytesWritten != null) {
            bytesWritten       = (bytesWritten == null ?       stats.bytesWritten :   bytesWritten + stats.bytesWritten);
        }
        if (stats.tuplesRead != null) {
            tuplesRead         = (tuplesRead == null ?         stats.tuplesRead :     tuplesRead + stats.tuplesRead);
        }
        if (stats.tuplesWritten != null) {
            tuplesWritten   = (tuplesWritten == null ?   stats.tuplesWritten :   tuplesWritten + stats.tuplesWritten);
        }
        if (stats.tuplesTrapped != null) {
            tuplesTrapped   = (tuplesTrapped == null ?   stats.tuplesTrapped :   tuplesTrapped + stats.tuplesTrapped);
        }
        if (stats.tuplesSpilled != null) {
            tuplesSpilled   = (tuplesSpilled == null ?   stats.tuplesSpilled :   tuplesSpilled + stats.tuplesSpilled);
        }
        if (stats.taskRetryCount != null) {
            taskRetryCount  = (taskRetryCount == null ?  stats.taskRetryCount :  taskRetryCount + stats.taskRetryCount);
        }
        if (stats.countMappers != null) {
            countMappers    = (countMappers == null ?    stats.countMappers :    countMappers + stats.countMappers);
        }
        if (stats.countReducers != null) {
            countReducers   = (countReducers == null ?   stats.countReducers :   countReducers + stats.countReducers);
        }

        addCounters(stats.counters, stats.countersCounts);
    }

    /**
     * Sums counters by group and name, creating both maps for a group the first time it appears.
     * It reads the matching entry from addCounterCounts, so that map must hold every group and
     * counter that addCounters holds. Example: an existing 10 with count 1 plus an incoming 5 with
     * count 1 gives 15 with count 2.
     */
    private void addCounters(Map<String, Map<String, Long>> addCounters, Map<String, Map<String, Long>> addCounterCounts) {
        if (!addCounters.isEmpty()) {
            for (Map.Entry<String, Map<String, Long>> counterGroup : addCounters.entrySet()) {
                // An empty incoming group creates no maps, and its inner loop does nothing, so it
                // never shows up in the output.
                if (!counterGroup.getValue().isEmpty() && counters.get(counterGroup.getKey()) == null) {
                    counters.put(counterGroup.getKey(), new HashMap<String, Long>());
                    countersCounts.put(counterGroup.getKey(), new HashMap<String, Long>()); // COUNTERS COUNTS
                }
                for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                    counters.get(counterGroup.getKey()).put(addCounter.getKey(), (counters.get(counterGroup.getKey()).get(addCounter.getKey()) == null ? addCounter.getValue() : counters.get(counterGroup.getKey()).get(addCounter.getKey()) + addCounter.getValue()));
                    countersCounts.get(counterGroup.getKey()).put(addCounter.getKey(), (countersCounts.get(counterGroup.getKey()).get(addCounter.getKey()) == null ? addCounterCounts.get(counterGroup.getKey()).get(addCounter.getKey()) : countersCounts.get(counterGroup.getKey()).get(addCounter.getKey()) + addCounterCounts.get(counterGroup.getKey()).get(addCounter.getKey())));
                }
            }
        }
    }

    /**
     * Replaces rather than merges. Each non-empty group gets fresh maps, which discards earlier
     * values for that group, and each counter's contribution count starts at 1. Groups that are
     * not in sliceCounters keep their current values.
     */
    public void putCounters(Map<String, Map<String, Long>> sliceCounters) {
        if (!sliceCounters.isEmpty()) {
            for (Map.Entry<String, Map<String, Long>> counterGroup : sliceCounters.entrySet()) {
                if (!counterGroup.getValue().isEmpty()) {
                    counters.put(counterGroup.getKey(), new HashMap<String, Long>());
                    countersCounts.put(counterGroup.getKey(), new HashMap<String, Long>());
                }
                for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                    counters.get(counterGroup.getKey()).put(addCounter.getKey(), addCounter.getValue());
                    countersCounts.get(counterGroup.getKey()).put(addCounter.getKey(), 1L);
                }
            }
        }
    }
}
