package driven.management.info;

/** The part a tap plays in its flow. */
public enum TapRole
{
  /**
   * Lower case as declared; name() and valueOf use these spellings.
   */
  source, sink, intermediate
}
