// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow.planner;

/** An edge between two flow elements; each edge is an instance of its own. */
public class Scope
{
}
