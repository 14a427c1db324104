// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package zoho.duk.tuple;

public class Pair<T0,T1> {
  public Pair() { }
  public T0 getLeft() { throw new UnsupportedOperationException(); }
  public T1 getRight() { throw new UnsupportedOperationException(); }
}
