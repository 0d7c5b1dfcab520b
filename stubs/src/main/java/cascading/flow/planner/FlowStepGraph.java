// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow.planner;

import cascading.flow.FlowStep;

import java.util.Iterator;

import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

/** The steps of a flow, joined by numbered edges. */
public class FlowStepGraph<Config> extends SimpleDirectedGraph<FlowStep<Config>, Integer>
{
  public FlowStepGraph()
  {
    super( Integer.class );
  }

  public Iterator<FlowStep<Config>> getTopologicalIterator()
  {
    return new TopologicalOrderIterator<FlowStep<Config>, Integer>( this );
  }
}
