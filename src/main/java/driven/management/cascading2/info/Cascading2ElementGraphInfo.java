/*
 * Answers structural questions about a planned flow by wrapping three graphs: a private copy of
 * the element graph, the step graph, and a tap graph the constructor derives from that copy.
 * Methods expose topological iterators, edge maps, tap roles, the steps each element belongs to,
 * sub-assembly boundary edges and checkpoint tests. If an element's equals or hashCode result
 * changes after it was added to a graph, building the tap graph or starting a traversal throws
 * IllegalArgumentException. Both paths then copy the graph and retry, and the repaired copy
 * replaces the stored element graph. Step membership and user checkpoints are computed lazily and
 * cached.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.Scope;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.com.google.common.collect.ArrayListMultimap;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading2ElementGraphInfo extends ElementGraphInfo
{
  private static final Logger LOG = LoggerFactory.getLogger( Cascading2ElementGraphInfo.class );

  private ElementGraph elementGraph;
  private final FlowStepGraph stepGraph;
  /**
   * Edges are Integer identifiers. The graph is built once in the constructor and is empty if the
   * element graph was null or could not be repaired.
   */
  private final SimpleDirectedGraph<Tap, Integer> tapGraph;
  /**
   * Built on first use by getElementStepMap and never rebuilt afterwards.
   */
  private ArrayListMultimap<FlowElement, String> elementStepMap;

  public Cascading2ElementGraphInfo( FlowInfo flowInfo, ElementGraph elementGraph, FlowStepGraph stepGraph )
  {
    super( flowInfo );
    // The copy must be stored before createTapGraph runs, because that method may replace it with
    // a repaired copy.
    this.elementGraph = new ElementGraph( elementGraph ); //make a copy of the graph so a rehash won't affect other things
    this.stepGraph = stepGraph;
    this.tapGraph = createTapGraph( this.elementGraph );
  }

  /**
   * Makes at most six attempts. After each failure count is tested before it is incremented, and
   * only the values 0 through 4 lead to a retry, so the sixth failure breaks out and an empty tap
   * graph is returned. Each retry works on a fresh copy, which rehashes the elements.
   */
  private SimpleDirectedGraph<Tap, Integer> createTapGraph( ElementGraph elementGraph )
  {
    if( elementGraph == null )
      return new SimpleDirectedGraph<Tap, Integer>( Integer.class );

    int count = 0;
    ElementGraph graph = elementGraph;

    while( true )
    {
      try
      {
        return graph.makeTapGraph();
      }
      catch( IllegalArgumentException exception )
      {
        // something has changed the state of an element hash
        findLogChangedElement( graph );

        // this copy fixes the underlying graph so .makeTapGraph
        // will work, we have no chance to work with the changed element
        graph = new ElementGraph( graph );
      }
      finally
      {
        // ensure the graph stored is always good
        this.elementGraph = graph;
      }

      // retry a limited number of times
      if( count++ < 5 )
      {
        LOG.debug( "rehashing element graph, retry {}", count );
        continue;
      }

      break; // just take the risk and return an invalid graph
    }

    return new SimpleDirectedGraph<Tap, Integer>( Integer.class );
  }

  @Override
  public FlowInfo getFlowInfo()
  {
    return flowInfo;
  }

  @Override
  public Iterator<FlowStep> getStepIterator()
  {
    return stepGraph.getTopologicalIterator();
  }

  @Override
  public TapRole getTapRole( Tap tap )
  {
    // In-degree is tested first, so a tap with no edges at all is reported as a source.
    if( tapGraph.inDegreeOf( tap ) == 0 )
      return TapRole.source;
    else if( tapGraph.outDegreeOf( tap ) == 0 )
      return TapRole.sink;
    else
      return TapRole.intermediate;
  }

  public Iterator<Tap> getTapIterator()
  {
    return new TopologicalOrderIterator( tapGraph );
  }

  @Override
  public Map<String, Object> getStepEdges()
  {
    // Steps are visited in topological order and each step's incoming edges are recorded, so the
    // map's insertion order follows the target steps topologically.
    Map<String, Object> map = new LinkedHashMap<String, Object>();

    Iterator<FlowStep> iterator = getStepIterator();

    while( iterator.hasNext() )
    {
      FlowStep step = iterator.next();

      Set<Integer> integers = stepGraph.incomingEdgesOf( step );

      for( Integer integer : integers )
        map.put( makeID( stepGraph.getEdgeSource( integer ), step ), integer );
    }

    return map;
  }

  @Override
  public Map<String, Integer> getTapEdges()
  {
    // Uses the same walk as getStepEdges, over the tap graph, so entries are grouped by target tap
    // in topological order.
    Map<String, Integer> map = new LinkedHashMap<String, Integer>();

    Iterator<Tap> iterator = getTapIterator();

    while( iterator.hasNext() )
    {
      Tap tap = iterator.next();

      Set<Integer> integers = tapGraph.incomingEdgesOf( tap );

      for( Integer integer : integers )
        map.put( makeID( tapGraph.getEdgeSource( integer ), tap ), integer );
    }

    return map;
  }

  @Override
  public Iterator<FlowElement> getElementIterator()
  {
    // Passing true lets a repaired copy replace the stored element graph.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( elementGraph, true );

    return getAllFlowElements( iterator ).iterator();
  }

  private Set<FlowElement> getAllFlowElements( Iterator<FlowElement> iterator )
  {
    // The LinkedHashSet keeps first-seen order and drops repeats, so an enclosing assembly shared
    // by many pipes is listed once, just before the first of them.
    Set<FlowElement> ordered = new LinkedHashSet<FlowElement>();

    while( iterator.hasNext() )
    {
      FlowElement next = iterator.next();

      // skip extents
      if( next instanceof ElementGraph.Extent )
        continue;

      addParents( ordered, next );
      ordered.add( next );
    }

    return ordered;
  }

  @Override
  public Set<FlowElement> addParents( Set<FlowElement> parents, FlowElement next )
  {
    // Elements that are not pipes, such as taps, have no enclosing assembly.
    if( !( next instanceof Pipe ) )
      return parents;

    Pipe parent = CascadingUtil.getParentFor( (Pipe) next );

    if( parent == null )
      return parents;

    // Recurses up the parent chain until CascadingUtil returns null, then adds on the way back, so
    // the outermost assembly comes first; a cyclic parent chain would not end.
    addParents( parents, parent );
    parents.add( parent );

    return parents;
  }

  @Override
  public List<Scope> getElementEdges()
  {
    List<Scope> list = new LinkedList<Scope>();

    // Incoming edges are collected per vertex in topological order, so every edge appears once,
    // and always after the edges that feed its source.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( elementGraph, true );

    while( iterator.hasNext() )
      list.addAll( elementGraph.incomingEdgesOf( iterator.next() ) );

    return list;
  }

  @Override
  public Map<Scope, SubAssembly> getOutgoingAssemblyEdges()
  {
    Map<Scope, SubAssembly> map = new LinkedHashMap<Scope, SubAssembly>();

    // getElementIterator lists enclosing assemblies before the pipes they wrap. When nested
    // sub-assemblies resolve to the same scope, the later one in that order overwrites the earlier
    // entry.
    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
    {
      FlowElement next = iterator.next();

      if( !( next instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) next;
      // The tails are read reflectively and unwound to plain pipes. A null result yields no pipes,
      // so that assembly adds no entries.
      Pipe[] tails = unwindSafe( ReflectUtil.returnInstanceFieldIfExists( subAssembly, "tails" ) );

      for( Pipe pipe : tails )
      {
        // Steps back through the first previous pipe until it reaches a vertex of the graph or a
        // head with no previous pipe. Other branches are not followed.
        while( !elementGraph.containsVertex( pipe ) && pipe.getPrevious().length != 0 )
          pipe = pipe.getPrevious()[ 0 ]; // todo: skip branches

        Set<Scope> scopes;
        // A head pipe that is not itself a vertex is resolved through flowInfo to the source tap
        // bound to its name, and that tap's outgoing scopes are used instead.
        if( elementGraph.containsVertex( pipe ) )
          scopes = elementGraph.outgoingEdgesOf( pipe );
        else
          scopes = elementGraph.outgoingEdgesOf( flowInfo.getSourceFor( pipe.getName() ) );

        for( Scope scope : scopes )
          map.put( scope, subAssembly );
      }
    }

    return map;
  }

  @Override
  public Map<Scope, SubAssembly> getIncomingAssemblyEdges()
  {
    Map<Scope, SubAssembly> map = new LinkedHashMap<Scope, SubAssembly>();

    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
    {
      FlowElement next = iterator.next();

      if( !( next instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) next;
      // Runs the same boundary search as getOutgoingAssemblyEdges, but starts from the assembly's
      // previous pipes, which are read through the Safe reflection helper.
      Pipe[] previouses = unwindSafe( ReflectUtil.returnInstanceFieldIfExistsSafe( subAssembly, "previous" ) );

      for( Pipe pipe : previouses )
      {
        while( !elementGraph.containsVertex( pipe ) && pipe.getPrevious().length != 0 )
          pipe = pipe.getPrevious()[ 0 ]; // todo: skip branches

        Set<Scope> scopes;
        if( elementGraph.containsVertex( pipe ) )
          scopes = elementGraph.outgoingEdgesOf( pipe );
        else
          scopes = elementGraph.outgoingEdgesOf( flowInfo.getSourceFor( pipe.getName() ) );


        for( Scope scope : scopes )
          map.put( scope, subAssembly );
      }
    }

    return map;
  }

  private Pipe[] unwindSafe( Pipe[] pipes )
  {
    // null-safe SubAssembly.unwind
    if( pipes == null )
      return new Pipe[ 0 ];

    return SubAssembly.unwind( pipes );
  }

  @Override
  public FlowStep getStepEdgeSource( Object object )
  {
    return (FlowStep) stepGraph.getEdgeSource( object );
  }

  @Override
  public FlowStep getStepEdgeTarget( Object integer )
  {
    return (FlowStep) stepGraph.getEdgeTarget( integer );
  }

  @Override
  public Tap getTapEdgeSource( Integer integer )
  {
    return tapGraph.getEdgeSource( integer );
  }

  @Override
  public Tap getTapEdgeTarget( Integer integer )
  {
    return tapGraph.getEdgeTarget( integer );
  }

  @Override
  public FlowElement getEdgeSource( Scope scope )
  {
    return elementGraph.getEdgeSource( scope );
  }

  @Override
  public FlowElement getEdgeTarget( Scope scope )
  {
    return elementGraph.getEdgeTarget( scope );
  }

  @Override
  public List<String> getStepID( FlowElement flowElement )
  {
    return getElementStepMap().get( flowElement );
  }

  /**
   * Maps each element to the ID of every step whose own graph contains it, including enclosing
   * assemblies added by getAllFlowElements. An element shared by two steps therefore gets two IDs,
   * in vertexSet iteration order.
   */
  private ArrayListMultimap<FlowElement, String> getElementStepMap()
  {
    if( elementStepMap != null )
      return elementStepMap;

    elementStepMap = ArrayListMultimap.create();

    Set<FlowStep> steps = stepGraph.vertexSet();

    for( FlowStep step : steps )
    {
      String stepID = step.getID();

      // The cast requires every step in the step graph to be a BaseFlowStep, since the per-step
      // element graph comes from BaseFlowStep.getGraph.
      Set<FlowElement> flowElements = getAllFlowElements( getElementIterator( (BaseFlowStep) step ) );

      for( FlowElement flowElement : flowElements )
        elementStepMap.put( flowElement, stepID );
    }

    return elementStepMap;
  }

  private Iterator<FlowElement> getElementIterator( BaseFlowStep step )
  {
    SimpleDirectedGraph<FlowElement, Scope> stepElementGraph = step.getGraph();

    // Passing false stops a repaired copy of a step's graph from replacing the flow-level element
    // graph.
    return getTopologicalIteratorRetry( stepElementGraph, false );
  }

  /**
   * Uses the same six-attempt scheme as createTapGraph, but running out of attempts yields an
   * empty iterator. A copy keeps the graph's kind: an ElementGraph goes through its copy
   * constructor, and any other graph is copied with Graphs.addGraph into a new
   * SimpleDirectedGraph. The finally block runs on success too, so with storeGraph set, the graph
   * actually iterated is the one kept.
   */
  private Iterator<FlowElement> getTopologicalIteratorRetry( SimpleDirectedGraph<FlowElement, Scope> stepElementGraph, boolean storeGraph )
  {
    int count = 0;

    SimpleDirectedGraph<FlowElement, Scope> graph = stepElementGraph;

    while( true )
    {
      try
      {
        return new TopologicalOrderIterator<FlowElement, Scope>( graph );
      }
      catch( IllegalArgumentException exception )
      {
        // something has changed the state of an element hash
        findLogChangedElement( graph );

        // this copy fixes the underlying graph so the next attempt
        // will work, we have no chance to work with the changed element
        if( graph instanceof ElementGraph )
          graph = new ElementGraph( (ElementGraph) graph );
        else
        {
          SimpleDirectedGraph<FlowElement, Scope> newGraph = new SimpleDirectedGraph<FlowElement, Scope>( Scope.class );
          Graphs.addGraph( newGraph, graph );
          graph = newGraph;
        }
      }
      finally
      {
        // ensure the graph stored is always good
        if( storeGraph && graph instanceof ElementGraph )
          elementGraph = (ElementGraph) graph;
      }

      // retry a limited number of times
      if( count++ < 5 )
      {
        LOG.debug( "rehashing element graph, retry {}", count );
        continue;
      }

      break;
    }

    return Collections.<FlowElement>emptySet().iterator();
  }

  protected static void findLogChangedElement( SimpleDirectedGraph<FlowElement, Scope> elementGraph )
  {
    // Logs, at info level, a trace of the first element that can no longer be found in its own
    // graph.
    FlowElement flowElement = findBadElement( elementGraph );

    String format = "element changed state affecting #equals/#hashCode results";

    if( flowElement instanceof Tap )
      LOG.info( Util.formatTrace( (Tap) flowElement, format ) );
    else
      LOG.info( Util.formatTrace( (Pipe) flowElement, format ) );
  }

  protected static FlowElement findBadElement( SimpleDirectedGraph elementGraph )
  {
    Set<FlowElement> flowElementSet = elementGraph.vertexSet();

    // an element whose hash changed can no longer be found in its own graph
    for( FlowElement flowElement : flowElementSet )
    {
      if( !elementGraph.containsVertex( flowElement ) )
        return flowElement;
    }

    // Null means every vertex can still be found.
    return null;
  }

  @Override
  public List<FlowElement> getPredecessors( FlowElement flowElement )
  {
    // Both neighbour lookups use the currently stored element graph, which may be a repaired copy
    // of the one given to the constructor.
    return Graphs.predecessorListOf( elementGraph, flowElement );
  }

  @Override
  public List<FlowElement> getSuccessors( FlowElement flowElement )
  {
    return Graphs.successorListOf( elementGraph, flowElement );
  }

  @Override
  public boolean isAnonymousCheckpoint( Tap tap )
  {
    // A tap qualifies only if it is temporary and the DEFAULT-mode map of its ConfigDef contains
    // the cascading.checkpoint key. That map is read reflectively, and any missing piece along the
    // way returns false.
    if( !tap.isTemporary() )
      return false;

    if( !tap.hasConfigDef() )
      return false;

    ConfigDef configDef = tap.getConfigDef();

    Map<ConfigDef.Mode, Map<String, String>> config = ReflectUtil.returnInstanceFieldIfExists( configDef, "config" );

    if( config == null )
      return false;

    Map<String, String> values = config.get( ConfigDef.Mode.DEFAULT );

    if( values == null )
      return false;

    return values.containsKey( "cascading.checkpoint" );
  }

  /**
   * Holds the values of the checkpoint map, built by the first call that finds the map non-empty.
   * Later changes to the map are not reflected.
   */
  private Collection<Tap> checkpoints;

  @Override
  public boolean isUserCheckpoint( Tap tap )
  {
    if( tap.isTemporary() )
      return false;

    if( elementGraph.getCheckpointsMap().isEmpty() )
      return false;

    if( checkpoints == null )
      checkpoints = new HashSet<Tap>( elementGraph.getCheckpointsMap().values() );

    return checkpoints.contains( tap );
  }
}
