// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.pipe;

import cascading.flow.FlowElement;

/** A named pipe built on its previous pipes; a head pipe has none. */
public class Pipe implements FlowElement
{
  private final String name;
  protected Pipe[] previous;
  protected Pipe parent;

  public Pipe( String name, Pipe... previous )
  {
    this.name = name;
    this.previous = previous;
  }

  public String getName()
  {
    return name;
  }

  public Pipe[] getPrevious()
  {
    return previous;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
