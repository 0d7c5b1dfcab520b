// Stand-in for the cascading.* classes (version 2 API), written from this repo's callers alone.
package cascading.util;

import cascading.pipe.Pipe;
import cascading.tap.Tap;

public class Util
{
  /** The message led by the tap's name; a null tap gives the message alone. */
  public static String formatTrace( Tap tap, String message )
  {
    return tap == null ? message : "[" + tap + "] " + message;
  }

  /** The message led by the pipe's name; a null pipe gives the message alone. */
  public static String formatTrace( Pipe pipe, String message )
  {
    return pipe == null ? message : "[" + pipe + "] " + message;
  }
}
