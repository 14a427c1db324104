// Stand-in for the maker's scoped bean runner: runs the given work at once in the calling thread (one database, no per-scope switch).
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

  public <T> T bite(Supplier<T> work) { return work.get(); }

  public Object bite(Runnable work) { work.run(); return null; }

  public <A> Object bite(Consumer<A> work, A arg) { work.accept(arg); return null; }

  public <A, R> R bite(Function<A, R> work, A arg) { return work.apply(arg); }

  public <T> T sourBite(LuckyLambdas.ThrowingSupplier<T> work) throws Exception { return work.get(); }
}
