// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.property;

import java.util.HashMap;
import java.util.Map;

/** Properties by the mode they are set in. */
public class ConfigDef
{
  public enum Mode
  {
    DEFAULT
  }

  private final Map<Mode, Map<String, String>> config = new HashMap<Mode, Map<String, String>>();

  public void setProperty( Mode mode, String key, String value )
  {
    if( !config.containsKey( mode ) )
      config.put( mode, new HashMap<String, String>() );

    config.get( mode ).put( key, value );
  }
}
