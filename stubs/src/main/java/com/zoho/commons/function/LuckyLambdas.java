// Stand-in for the maker's lambda helpers: turns throwing lambdas into plain java.util.function ones.
package com.zoho.commons.function;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class LuckyLambdas {

  public interface ThrowingSupplier<T> { T get() throws Exception; }

  public interface ThrowingRunnable { void run() throws Exception; }

  public interface ThrowingConsumer<T> { void accept(T t) throws Exception; }

  public interface ThrowingFunction<T, R> { R apply(T t) throws Exception; }

  public static <T> Supplier<T> rethrow(ThrowingSupplier<T> fn) {
    return () -> { try { return fn.get(); } catch (Exception e) { throw sneaky(e); } };
  }

  public static Runnable rethrow(ThrowingRunnable fn) {
    return () -> { try { fn.run(); } catch (Exception e) { throw sneaky(e); } };
  }

  public static <T> Consumer<T> rethrow(ThrowingConsumer<T> fn) {
    return t -> { try { fn.accept(t); } catch (Exception e) { throw sneaky(e); } };
  }

  public static <T, R> Function<T, R> rethrow(ThrowingFunction<T, R> fn) {
    return t -> { try { return fn.apply(t); } catch (Exception e) { throw sneaky(e); } };
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneaky(Throwable e) throws E {
    throw (E) e;
  }
}
