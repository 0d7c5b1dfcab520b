// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.tap;

import cascading.flow.FlowElement;
import cascading.property.ConfigDef;

/** A named source or sink of data; a temporary one lives only while its flow runs. */
public class Tap implements FlowElement
{
  private final String name;
  private final boolean temporary;
  private ConfigDef configDef;

  public Tap( String name, boolean temporary )
  {
    this.name = name;
    this.temporary = temporary;
  }

  public boolean isTemporary()
  {
    return temporary;
  }

  public boolean hasConfigDef()
  {
    return configDef != null;
  }

  /** The tap's properties, made on the first call. */
  public ConfigDef getConfigDef()
  {
    if( configDef == null )
      configDef = new ConfigDef();

    return configDef;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
