/*
 * Gives a flow's step, tap and element graphs in one abstract shape. A subclass supplies iterators
 * over steps and elements, edge maps, and lookups that turn an edge object back into its source
 * and target. This class holds the FlowInfo and builds the string keys of the edge maps. A caller
 * reads an edge map, then passes each value to the matching getXEdgeSource and getXEdgeTarget to
 * get its two ends.
 */
package driven.management.cascading.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;

import driven.management.info.TapRole;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A flow's element, step and tap graphs as the rest of the plug-in reads them. */
public abstract class ElementGraphInfo
{
  protected final FlowInfo flowInfo;

  protected ElementGraphInfo( FlowInfo flowInfo )
  {
    this.flowInfo = flowInfo;
  }

  /** The key of the edge between the two objects, from their identities: the same for the same pair. */
  public String makeID( Object source, Object target )
  {
    // Built from identity hashes, so a key stays the same for a vertex whose hashCode changes. The
    // order of the pair counts: identity hashes 1f and 2a give "1f-2a" one way and "2a-1f" the
    // other.
    return Integer.toHexString( System.identityHashCode( source ) ) + "-" + Integer.toHexString( System.identityHashCode( target ) );
  }

  public abstract FlowInfo getFlowInfo();

  public abstract Iterator<FlowStep> getStepIterator();

  public abstract TapRole getTapRole( Tap tap );

  public abstract Map<String, Object> getStepEdges();

  public abstract Map<String, Integer> getTapEdges();

  public abstract Iterator<FlowElement> getElementIterator();

  public abstract Set<FlowElement> addParents( Set<FlowElement> parents, FlowElement next );

  public abstract List<Scope> getElementEdges();

  public abstract Map<Scope, SubAssembly> getOutgoingAssemblyEdges();

  public abstract Map<Scope, SubAssembly> getIncomingAssemblyEdges();

  public abstract FlowStep getStepEdgeSource( Object object );

  public abstract FlowStep getStepEdgeTarget( Object object );

  public abstract Tap getTapEdgeSource( Integer integer );

  public abstract Tap getTapEdgeTarget( Integer integer );

  public abstract FlowElement getEdgeSource( Scope scope );

  public abstract FlowElement getEdgeTarget( Scope scope );

  public abstract List<String> getStepID( FlowElement flowElement );

  public abstract List<FlowElement> getPredecessors( FlowElement flowElement );

  public abstract List<FlowElement> getSuccessors( FlowElement flowElement );

  public abstract boolean isAnonymousCheckpoint( Tap tap );

  public abstract boolean isUserCheckpoint( Tap tap );
}
