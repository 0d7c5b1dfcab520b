package driven.management.cascading.info;

import cascading.tap.Tap;

import java.util.Map;

/** A caller's view of one flow: its source taps by the name of their head pipe. */
public class FlowInfo
{
  private final Map<String, Tap> sources;

  public FlowInfo( Map<String, Tap> sources )
  {
    // Kept as given, not copied, so later changes to the map show here.
    this.sources = sources;
  }

  public Tap getSourceFor( String name )
  {
    return sources.get( name );
  }
}
