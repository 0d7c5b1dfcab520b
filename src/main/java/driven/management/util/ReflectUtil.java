package driven.management.util;

import java.lang.reflect.Field;

/** Reads fields that a class keeps to itself. */
public class ReflectUtil
{
  /**
   * The named field of the instance, declared on its class or a superclass; null when none declares
   * it. A failure to read it is thrown.
   */
  @SuppressWarnings( "unchecked" )
  public static <T> T returnInstanceFieldIfExists( Object instance, String name )
  {
    // Stops after Object. The first class that declares the name wins, so a subclass field hides a
    // superclass field of the same name.
    for( Class<?> type = instance.getClass(); type != null; type = type.getSuperclass() )
    {
      try
      {
        Field field = type.getDeclaredField( name );
        // Needed for private fields. A refusal here is unchecked and leaves this method.
        field.setAccessible( true );

        // T is erased, so a wrong type fails as a ClassCastException at the caller's assignment,
        // not here.
        return (T) field.get( instance );
      }
      catch( NoSuchFieldException exception )
      {
        // look in the superclass
      }
      catch( IllegalAccessException exception )
      {
        throw new IllegalStateException( exception );
      }
    }

    return null;
  }

  /** As returnInstanceFieldIfExists, but null on any failure. */
  public static <T> T returnInstanceFieldIfExistsSafe( Object instance, String name )
  {
    try
    {
      return returnInstanceFieldIfExists( instance, name );
    }
    catch( RuntimeException exception )
    {
      // Also covers a null instance and a refused setAccessible. The cast to T still happens at
      // this method's caller, so a wrong T throws there.
      return null;
    }
  }
}
