package cern.nxcals.api.ingestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds items until their delay has passed, then hands every item that is due at that moment, in one
 * list, to the sender, on the buffer's own thread.
 */
@Slf4j
class Buffer<T extends Delayed> implements AutoCloseable {
    private final DelayQueue<T> queue = new DelayQueue<>();
    private final Consumer<List<T>> sender;
    private final Thread thread;
    private volatile boolean closed;

    Buffer(Consumer<List<T>> sender) {
        this.sender = sender;
        this.thread = new Thread(this::run, "publisher-buffer");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    void push(T item) {
        queue.put(item);
    }

    private void run() {
        try {
            // polled, not interrupted, so that a send under way when closing is not cut short
            while (!closed) {
                T first = queue.poll(100, TimeUnit.MILLISECONDS);
                if (first != null) {
                    List<T> due = new ArrayList<>();
                    due.add(first);
                    queue.drainTo(due);
                    send(due);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(List<T> items) {
        try {
            sender.accept(items);
        } catch (RuntimeException e) {
            log.error("Cannot send {} buffered items", items.size(), e);
        }
    }

    /**
     * Stops the buffer's thread and sends every item still held at once, due or not.
     */
    @Override
    public void close() {
        closed = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<T> rest = new ArrayList<>(queue);
        queue.clear();
        if (!rest.isEmpty()) {
            send(rest);
        }
    }
}
