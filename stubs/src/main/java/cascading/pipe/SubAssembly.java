// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.pipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A pipe that encloses the pipes between its previous pipes and its tails. */
public class SubAssembly extends Pipe
{
  private Pipe[] tails = new Pipe[ 0 ];

  public SubAssembly( String name, Pipe... previous )
  {
    super( name, previous );
  }

  /** Keeps the tails and becomes the parent of each pipe back to its previous pipes that has none yet. */
  public void setTails( Pipe... tails )
  {
    this.tails = tails;

    for( Pipe tail : tails )
      adopt( tail );
  }

  private void adopt( Pipe pipe )
  {
    if( Arrays.asList( previous ).contains( pipe ) )
      return;

    if( pipe.parent == null )
      pipe.parent = this;

    for( Pipe next : pipe.getPrevious() )
      adopt( next );
  }

  /** The pipes with each sub-assembly replaced by its own unwound tails. */
  public static Pipe[] unwind( Pipe... pipes )
  {
    List<Pipe> unwound = new ArrayList<Pipe>();

    for( Pipe pipe : pipes )
    {
      if( pipe instanceof SubAssembly )
        Collections.addAll( unwound, unwind( ( (SubAssembly) pipe ).tails ) );
      else
        unwound.add( pipe );
    }

    return unwound.toArray( new Pipe[ unwound.size() ] );
  }
}
