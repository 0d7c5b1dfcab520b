// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow;

/** A pipe or a tap: a vertex of an element graph. */
public interface FlowElement
{
}
