/*
 * Builds one small flow in static fields: four taps, pipes a, b and c after head pipe "in",
 * sub-assembly inner inside outer, and two steps joined in order. These are wrapped in one
 * Cascading2ElementGraphInfo that the tests share. main prints each graph query for that flow,
 * then merges two DiagnosticStats slices and writes them as JSON.
 */
package driven.management;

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

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.json.stats.DiagnosticStats;
import driven.management.cascading2.info.Cascading2ElementGraphInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jgrapht.graph.SimpleDirectedGraph;

/**
 * Builds a small flow by hand with the cascading.* stand-in, doing the host's part and no more,
 * and prints what each job of the two classes gives for it.
 */
public class Example
{
  static final Tap source = new Tap( "source", false );
  static final Tap temp = new Tap( "temp", true );
  static final Tap named = new Tap( "named", false );
  static final Tap sink = new Tap( "sink", false );
  static final Pipe in = new Pipe( "in" );
  static final SubAssembly outer = new SubAssembly( "outer", in );
  static final SubAssembly inner = new SubAssembly( "inner", in );
  static final Pipe a = new Pipe( "a", in );
  static final Pipe b = new Pipe( "b", inner );
  static final Pipe c = new Pipe( "c", b );
  static final BaseFlowStep<Object> step1 = new BaseFlowStep<Object>( "step1" );
  static final BaseFlowStep<Object> step2 = new BaseFlowStep<Object>( "step2" );
  static final FlowStepGraph<Object> stepGraph = new FlowStepGraph<Object>();
  static final FlowInfo flowInfo = new FlowInfo( Collections.singletonMap( "in", source ) );
  /**
   * Declared last because static fields start in text order, so build sees every element above
   * already made.
   */
  static final Cascading2ElementGraphInfo info = build();

  private static Cascading2ElementGraphInfo build()
  {
    // inner goes first so it claims a. outer then claims b and inner, while a keeps inner because
    // adopt sets a parent only when the pipe has none.
    inner.setTails( a );
    outer.setTails( b );
    // Together with being temporary, this property is what separates temp from an unmarked
    // temporary tap in the checkpoint test.
    temp.getConfigDef().setProperty( ConfigDef.Mode.DEFAULT, "cascading.checkpoint", "true" );

    ElementGraph graph = new ElementGraph();
    // The whole flow is one chain between a head and a tail extent, and each link is a fresh Scope
    // edge.
    chain( graph, new ElementGraph.Extent( "[head]" ), source, a, b, temp, c, named, sink, new ElementGraph.Extent( "[tail]" ) );
    graph.getCheckpointsMap().put( "named", named );

    // temp ends one step and starts the next, so it sits in both step graphs.
    chain( step1.getGraph(), source, a, b, temp );
    chain( step2.getGraph(), temp, c, named, sink );
    stepGraph.addVertex( step1 );
    stepGraph.addVertex( step2 );
    stepGraph.addEdge( step1, step2, 0 );

    return new Cascading2ElementGraphInfo( flowInfo, graph, stepGraph );
  }

  /**
   * Adds each element and an edge from the one before it. An element already in the graph is not
   * added twice, since JGraphT's addVertex leaves it as it is.
   */
  static void chain( SimpleDirectedGraph<FlowElement, Scope> graph, FlowElement... elements )
  {
    for( int i = 0; i < elements.length; i++ )
    {
      graph.addVertex( elements[ i ] );

      if( i > 0 )
        graph.addEdge( elements[ i - 1 ], elements[ i ], new Scope() );
    }
  }

  static String edge( ElementGraphInfo info, Scope scope )
  {
    return info.getEdgeSource( scope ) + ">" + info.getEdgeTarget( scope );
  }

  /**
   * Rewrites Scope keys as "source>target" text, keeping the map's own order. The ends are looked
   * up through the shared info.
   */
  static Map<String, SubAssembly> byEdge( Map<Scope, SubAssembly> assemblies )
  {
    Map<String, SubAssembly> map = new LinkedHashMap<String, SubAssembly>();

    for( Map.Entry<Scope, SubAssembly> entry : assemblies.entrySet() )
      map.put( edge( info, entry.getKey() ), entry.getValue() );

    return map;
  }

  /**
   * Makes one slice with a tuplesRead value and a single counter, read, in group io.records.
   */
  private static DiagnosticStats slice( long tuplesRead, long records )
  {
    DiagnosticStats stats = new DiagnosticStats();
    stats.tuplesRead = tuplesRead;
    stats.putCounters( Collections.singletonMap( "io.records", Collections.singletonMap( "read", records ) ) );

    return stats;
  }

  public static void main( String[] args ) throws IOException
  {
    for( Iterator<FlowStep> steps = info.getStepIterator(); steps.hasNext(); )
      System.out.println( "step " + steps.next().getID() );

    for( Map.Entry<String, Object> entry : info.getStepEdges().entrySet() )
      System.out.println( "step edge " + entry.getKey() + ": " + info.getStepEdgeSource( entry.getValue() ).getID() + ">" + info.getStepEdgeTarget( entry.getValue() ).getID() );

    for( Iterator<Tap> taps = info.getTapIterator(); taps.hasNext(); )
    {
      Tap tap = taps.next();
      System.out.println( "tap " + tap + ": " + info.getTapRole( tap ) + ", anonymous checkpoint " + info.isAnonymousCheckpoint( tap ) + ", user checkpoint " + info.isUserCheckpoint( tap ) );
    }

    for( Map.Entry<String, Integer> entry : info.getTapEdges().entrySet() )
      System.out.println( "tap edge " + entry.getKey() + ": " + info.getTapEdgeSource( entry.getValue() ) + ">" + info.getTapEdgeTarget( entry.getValue() ) );

    for( Iterator<FlowElement> elements = info.getElementIterator(); elements.hasNext(); )
    {
      FlowElement element = elements.next();
      // Sub-assemblies are not vertices of the element graph, so neighbours are asked for only for
      // the other elements.
      String neighbours = element instanceof SubAssembly ? "" : ", after " + info.getPredecessors( element ) + ", before " + info.getSuccessors( element );
      System.out.println( "element " + element + ": steps " + info.getStepID( element ) + neighbours );
    }

    for( Scope scope : info.getElementEdges() )
      System.out.println( "element edge " + edge( info, scope ) );

    System.out.println( "outgoing assembly edges " + byEdge( info.getOutgoingAssemblyEdges() ) );
    System.out.println( "incoming assembly edges " + byEdge( info.getIncomingAssemblyEdges() ) );

    DiagnosticStats merged = slice( 5, 4 );
    // Sums two slices: tuplesRead is 5+7=12 and read is 4+6=10, with a count of 2 for that
    // counter, as DiagnosticStatsTest expects of addInto.
    merged.addInto( slice( 7, 6 ) );
    JsonGenerator generator = new ObjectMapper().getFactory().createGenerator( System.out );
    // finalizeAndWriteToJson writes fields only, so the object is opened and closed around it. The
    // generator is flushed rather than closed, since Jackson closes its target on close by default
    // and that would close System.out.
    generator.writeStartObject();
    merged.finalizeAndWriteToJson( generator, true );
    generator.writeEndObject();
    generator.flush();
    System.out.println();
  }
}
