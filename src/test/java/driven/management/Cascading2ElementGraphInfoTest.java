/*
 * Checks the answers of Cascading2ElementGraphInfo on the flow that Example builds once in its
 * static fields. There is one test per group of queries: steps, taps, elements and their edges,
 * sub-assembly edges, step IDs, checkpoints, and lookups after an element's hash changed. Expected
 * lists are compared in order, so each test also fixes the iteration order of the answer.
 */
package driven.management;

import cascading.flow.FlowElement;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.Scope;
import cascading.pipe.Pipe;
import cascading.property.ConfigDef;
import cascading.tap.Tap;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading2.info.Cascading2ElementGraphInfo;
import driven.management.info.TapRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static driven.management.Example.*;
import static org.junit.Assert.*;

/** The graph jobs, through Cascading2ElementGraphInfo on the example's flow. */
public class Cascading2ElementGraphInfoTest
{
  /**
   * Drains the iterator, keeping its order; the iterator is used up afterwards.
   */
  private static <T> List<T> list( Iterator<T> iterator )
  {
    List<T> list = new ArrayList<T>();

    while( iterator.hasNext() )
      list.add( iterator.next() );

    return list;
  }

  @Test
  public void stepsInOrderWithTheirEdges()
  {
    assertEquals( Arrays.asList( step1, step2 ), list( info.getStepIterator() ) );

    Map<String, Object> edges = info.getStepEdges();
    // There is one edge, from step1 to step2, keyed by makeID of its two ends.
    assertEquals( Collections.singleton( info.makeID( step1, step2 ) ), edges.keySet() );
    Object edge = edges.get( info.makeID( step1, step2 ) );
    assertSame( step1, info.getStepEdgeSource( edge ) );
    assertSame( step2, info.getStepEdgeTarget( edge ) );
  }

  @Test
  public void tapRolesOrderAndEdges()
  {
    assertEquals( TapRole.source, info.getTapRole( source ) );
    assertEquals( TapRole.intermediate, info.getTapRole( temp ) );
    assertEquals( TapRole.sink, info.getTapRole( sink ) );
    // The temporary tap is intermediate, and taps come in the order of the chain that Example
    // builds.
    assertEquals( Arrays.asList( source, temp, named, sink ), list( info.getTapIterator() ) );

    List<String> edges = new ArrayList<String>();

    for( Map.Entry<String, Integer> entry : info.getTapEdges().entrySet() )
    {
      Tap from = info.getTapEdgeSource( entry.getValue() );
      Tap to = info.getTapEdgeTarget( entry.getValue() );
      assertEquals( info.makeID( from, to ), entry.getKey() );
      edges.add( from + ">" + to );
    }

    // Each tap reaches the next tap through pipes only, as source reaches temp through a and b.
    // This gives one edge per neighbouring pair, in chain order.
    assertEquals( Arrays.asList( "source>temp", "temp>named", "named>sink" ), edges );
  }

  @Test
  public void elementsInOrderEnclosingAssembliesFirstWithEdgesAndNeighbours()
  {
    // Sub-assemblies come before the pipes they enclose, outermost first: a's parent is inner, and
    // inner's parent is outer. The head and tail extents take part only in edges.
    assertEquals( Arrays.asList( source, outer, inner, a, b, temp, c, named, sink ), list( info.getElementIterator() ) );

    List<String> edges = new ArrayList<String>();

    for( Scope scope : info.getElementEdges() )
      edges.add( edge( info, scope ) );

    assertEquals( Arrays.asList( "[head]>source", "source>a", "a>b", "b>temp", "temp>c", "c>named", "named>sink", "sink>[tail]" ), edges );
    assertEquals( Collections.singletonList( source ), info.getPredecessors( a ) );
    assertEquals( Collections.singletonList( b ), info.getSuccessors( a ) );
  }

  @Test
  public void assemblyEdgesIncomingThroughTheHeadPipesSourceTap()
  {
    // Outgoing edges leave an assembly's tail: a is inner's tail and b is outer's. The incoming
    // edge reaches inner from source, the tap that FlowInfo gives for the head pipe "in".
    assertEquals( "{b>temp=outer, a>b=inner}", byEdge( info.getOutgoingAssemblyEdges() ).toString() );
    assertEquals( "{source>a=inner}", byEdge( info.getIncomingAssemblyEdges() ).toString() );
  }

  @Test
  public void stepIDsOfTheStepsHoldingAnElement()
  {
    assertEquals( Arrays.asList( "step1" ), info.getStepID( outer ) );
    // temp ends step1's graph and starts step2's, so both IDs come back.
    assertEquals( Arrays.asList( "step1", "step2" ), info.getStepID( temp ) );
    assertEquals( Arrays.asList( "step2" ), info.getStepID( sink ) );
  }

  @Test
  public void checkpoints()
  {
    Tap unmarked = new Tap( "unmarked", true );
    // This tap is temporary but carries another property in place of the checkpoint one.
    unmarked.getConfigDef().setProperty( ConfigDef.Mode.DEFAULT, "other", "true" );

    assertTrue( info.isAnonymousCheckpoint( temp ) );
    assertFalse( info.isAnonymousCheckpoint( unmarked ) );
    assertFalse( info.isAnonymousCheckpoint( source ) );

    assertTrue( info.isUserCheckpoint( named ) );
    assertFalse( info.isUserCheckpoint( temp ) );
    // A graph with an empty checkpoints map knows no user checkpoint, even for the same tap.
    assertFalse( new Cascading2ElementGraphInfo( flowInfo, new ElementGraph(), stepGraph ).isUserCheckpoint( named ) );
  }

  @Test
  public void everyElementSeenAfterAHashChanged()
  {
    // A one-element array lets the anonymous tap read a value that is changed after the graphs are
    // built.
    final int[] hash = { 1 };
    Tap tap = new Tap( "rehashed", false )
    {
      @Override
      public int hashCode()
      {
        return hash[ 0 ];
      }
    };
    Pipe pipe = new Pipe( "pipe" );
    ElementGraph graph = new ElementGraph();
    BaseFlowStep<Object> step = new BaseFlowStep<Object>( "step" );
    FlowStepGraph<Object> steps = new FlowStepGraph<Object>();
    chain( graph, tap, pipe );
    chain( step.getGraph(), tap, pipe );
    steps.addVertex( step );
    ElementGraphInfo rehashed = new Cascading2ElementGraphInfo( flowInfo, graph, steps );

    // The hash changes after the tap went into hash-based vertex sets, and the lookups below must
    // still find it.
    hash[ 0 ] = 2;

    assertEquals( Arrays.<FlowElement>asList( tap, pipe ), list( rehashed.getElementIterator() ) );
    assertEquals( Collections.singletonList( "step" ), rehashed.getStepID( tap ) );
  }
}
