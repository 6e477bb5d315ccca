package cern.nxcals.common.utils;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value computed by its supplier on the first get() and kept for every later call. Safe to share
 * between threads: the supplier runs once.
 */
public class Lazy<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private volatile T value;

    public Lazy(Supplier<T> supplier) {
        this.supplier = Objects.requireNonNull(supplier);
    }

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    result = Objects.requireNonNull(supplier.get(), "Lazy supplier returned null");
                    value = result;
                }
            }
        }
        return result;
    }
}
