// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow.planner;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;

import org.jgrapht.graph.SimpleDirectedGraph;

/** A step with its ID and its own graph of the elements it runs. */
public class BaseFlowStep<Config> implements FlowStep<Config>
{
  private final String id;
  private final SimpleDirectedGraph<FlowElement, Scope> graph = new SimpleDirectedGraph<FlowElement, Scope>( Scope.class );

  public BaseFlowStep( String id )
  {
    this.id = id;
  }

  public String getID()
  {
    return id;
  }

  public SimpleDirectedGraph<FlowElement, Scope> getGraph()
  {
    return graph;
  }
}
