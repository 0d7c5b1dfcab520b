// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.flow.planner;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;

/** The graph of a flow's pipes and taps, with the taps named as checkpoints. */
public class ElementGraph extends SimpleDirectedGraph<FlowElement, Scope>
{
  private final Map<String, Tap> checkpoints = new LinkedHashMap<String, Tap>();

  public ElementGraph()
  {
    super( Scope.class );
  }

  /** Adds every vertex and edge of the graph anew, so an element whose hash changed is found again. */
  public ElementGraph( ElementGraph graph )
  {
    this();
    Graphs.addGraph( this, graph );
    checkpoints.putAll( graph.checkpoints );
  }

  public Map<String, Tap> getCheckpointsMap()
  {
    return checkpoints;
  }

  /** A vertex for each tap and a numbered edge from each tap to each tap it reaches through non-tap elements. */
  public SimpleDirectedGraph<Tap, Integer> makeTapGraph()
  {
    SimpleDirectedGraph<Tap, Integer> tapGraph = new SimpleDirectedGraph<Tap, Integer>( Integer.class );

    for( FlowElement element : vertexSet() )
    {
      if( element instanceof Tap )
        tapGraph.addVertex( (Tap) element );
    }

    for( Tap tap : tapGraph.vertexSet() )
      addTapEdges( tapGraph, tap, tap );

    return tapGraph;
  }

  private void addTapEdges( SimpleDirectedGraph<Tap, Integer> tapGraph, Tap tap, FlowElement from )
  {
    for( FlowElement next : Graphs.successorListOf( this, from ) )
    {
      if( !( next instanceof Tap ) )
        addTapEdges( tapGraph, tap, next );
      else if( !tapGraph.containsEdge( tap, (Tap) next ) )
        tapGraph.addEdge( tap, (Tap) next, tapGraph.edgeSet().size() );
    }
  }

  /** A pipe that marks a head or a tail of the graph. */
  public static class Extent extends Pipe
  {
    public Extent( String name )
    {
      super( name );
    }
  }
}
