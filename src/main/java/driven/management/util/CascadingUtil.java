package driven.management.util;

import cascading.pipe.Pipe;

public class CascadingUtil
{
  /** The sub-assembly that encloses the pipe, or null. */
  public static Pipe getParentFor( Pipe pipe )
  {
    // Null both when no class declares parent and when the field holds null.
    return ReflectUtil.returnInstanceFieldIfExists( pipe, "parent" );
  }
}
