// Stand-in for the maker's scoped bean runner: runs the given work at once in the calling thread, in the store of its scope (a space's id) when it names one; a failure of the work is handed on wrapped, as its callers unwrap it (getCause()).
package com.zoho.commons.bean;

import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class MangoBean {
  private final String scope;

  private MangoBean(String scope) { this.scope = scope; }

  public static MangoBean newBiter(String scope) { return new MangoBean(scope); }

  public static MangoBean newBiter(String scope, TransactionType type) { return new MangoBean(scope); }

  public <T> T bite(Supplier<T> work) { return inScope(work); }

  public Object bite(Runnable work) { return inScope(() -> { work.run(); return null; }); }

  public <A> Object bite(Consumer<A> work, A arg) { return inScope(() -> { work.accept(arg); return null; }); }

  public <A, R> R bite(Function<A, R> work, A arg) { return inScope(() -> work.apply(arg)); }

  private <T> T inScope(Supplier<T> work) {
    try {
      return scope != null && scope.matches("\\d+") ? com.adventnet.appcreator.util.AppCreatorUtil.runInSpace(Long.valueOf(scope), work) : work.get();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public <T> T sourBite(LuckyLambdas.ThrowingSupplier<T> work) throws Exception { return work.get(); }
}
