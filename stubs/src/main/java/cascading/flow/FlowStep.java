// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow;

/** One step of a flow. */
public interface FlowStep<Config>
{
  String getID();
}
