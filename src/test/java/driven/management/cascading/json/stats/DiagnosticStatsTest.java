/*
 * Checks how DiagnosticStats writes itself into a JSON object and how addInto sums slices.
 */
package driven.management.cascading.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class DiagnosticStatsTest {
    /**
     * Wraps the written fields in one object; close flushes the text into the writer.
     */
    static String write(DiagnosticStats stats, boolean includeCounters) throws IOException {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = new ObjectMapper().getFactory().createGenerator(writer);
        generator.writeStartObject();
        stats.finalizeAndWriteToJson(generator, includeCounters);
        generator.writeEndObject();
        generator.close();
        return writer.toString();
    }

    /**
     * Makes a slice with a single counter c in the given group.
     */
    private static DiagnosticStats slice(String group, long counter) {
        DiagnosticStats stats = new DiagnosticStats();
        Map<String, Long> counters = Collections.singletonMap("c", counter);
        stats.putCounters(Collections.singletonMap(group, counters));
        return stats;
    }

    @Test
    public void writesOnlySetStatsThenCountersWhenAsked() throws IOException {
        DiagnosticStats stats = slice("a.b", 3L);
        stats.tuplesRead = 5L;
        stats.bytesWritten = 7L;

        // Only stats that were set appear. Group a.b is written as a:b, and a counter from one
        // slice counts 1.
        assertEquals("{\"tuplesRead\":5,\"bytesWritten\":7,\"counters\":{\"a:b\":{\"c\":3}},\"countersCounts\":{\"a:b\":{\"c\":1}}}", write(stats, true));
        assertEquals("{\"tuplesRead\":5,\"bytesWritten\":7}", write(stats, false));
    }

    @Test
    public void addIntoSumsStatsAndCountersWithTheirCounts() throws IOException {
        DiagnosticStats merged = slice("g", 4L);
        merged.tuplesRead = 1L;
        merged.bytesRead = 2L;
        DiagnosticStats two = slice("g", 2L);
        two.addInto(slice("g", 4L));
        two.tuplesRead = 3L;
        two.tuplesWritten = 5L;

        merged.addInto(two);

        // tuplesRead is 1+3, while bytesRead and tuplesWritten each come from one side. The
        // counter is 4+(2+4)=10 and its count is 1+2=3. The slices set no tuple stats, so two's
        // later tuplesRead stands alone.
        assertEquals("{\"tuplesRead\":4,\"tuplesWritten\":5,\"bytesRead\":2,\"counters\":{\"g\":{\"c\":10}},\"countersCounts\":{\"g\":{\"c\":3}}}", write(merged, true));
    }
}
