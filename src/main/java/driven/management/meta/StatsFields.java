package driven.management.meta;

// names of the fields in the json export of a slice's stats
public interface StatsFields {
    String TUPLES_READ = "tuplesRead";
    String TUPLES_WRITTEN = "tuplesWritten";
    String TUPLES_TRAPPED = "tuplesTrapped";
    String TUPLES_SPILLED = "tuplesSpilled";
    String TASK_RETRY_COUNT = "taskRetryCount";
    String MAX_MEMORY_USAGE = "maxMemoryUsage";
    String COUNT_MAPPERS = "countMappers";
    String COUNT_REDUCERS = "countReducers";
    String BYTES_READ = "bytesRead";
    String BYTES_WRITTEN = "bytesWritten";
    String COUNTERS = "counters";
    /**
     * Per counter, how many slices' stats were summed into it, such as 3 after merging three
     * slices.
     */
    String COUNTERS_COUNTS = "countersCounts";
}
