package dev.cobalt.util;

/** Simple Holder for a value */
public class ValueHolder<T> {
  /**
   * Starts null, and reads and writes are not synchronized.
   */
  private T value;

  public ValueHolder() {
    this.value = null;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
