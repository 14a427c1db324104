// Stand-in for the maker's builder base: build() hands on to the subclass's _build().
package com.zoho.creator.authz.common.builder;

public abstract class InstanceBuilder<T, B extends InstanceBuilder<T, B>> {

  @SuppressWarnings("unchecked")
  protected B self() {
    return (B) this;
  }

  protected abstract T _build();

  public T build() {
    return _build();
  }
}
