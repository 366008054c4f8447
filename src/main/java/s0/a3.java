package s0;

/** Holds the two strings returned by {@link #a()} and {@link #d()}. */
public final class a3 extends p1_2 {

  private final String a;

  private final String b;

  /**
   * Values are stored as given, nulls included; a() returns the first and d() the second.
   */
  public a3(String id, String name) {
    this.a = id;
    this.b = name;
  }

  @Override
  public final String a() {
    return a;
  }

  @Override
  public final String d() {
    return b;
  }
}
