/*
 * Fixed-capacity circular queue: add writes at tail, remove and peek read at head, and both
 * indices wrap modulo the array length. The iterator walks count elements from head in insertion
 * order and does not support removal.
 */
package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class RingBuffer<E> extends AbstractCollection<E> {
    private Object[] elements;
    /**
     * add assumes the buffer is not full and remove assumes it is not empty; isFull and size let
     * callers check first.
     */
    private int count;
    private int head;
    private int tail;

    public RingBuffer(int capacity) {
        this.elements = new Object[capacity];
        this.count = 0;
        this.head = 0;
        this.tail = 0;
    }

    @Override
    public final Iterator<E> iterator() {
        return new Iterator<E>() {
            private int position = 0;

            @Override
            public final boolean hasNext() {
                return this.position < RingBuffer.this.count;
            }

            @Override
            public final E next() {
                // Example: with capacity 4, head 3 and position 1, the index is (3+1)%4 = 0.
                int j = (RingBuffer.this.head + this.position) % RingBuffer.this.elements.length;
                int i = this.position;
                this.position = i + 1;
                return (E) RingBuffer.this.elements[j];
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The removed slot keeps its reference until a later add writes over it.
     */
    public final E remove() {
        E element = (E) this.elements[this.head];
        this.head = (this.head + 1) % this.elements.length;
        this.count--;
        return element;
    }

    @Override
    public final boolean add(E element) {
        this.elements[this.tail] = element;
        this.tail = (this.tail + 1) % this.elements.length;
        this.count++;
        return true;
    }

    @Override
    public final int size() {
        return this.count;
    }

    public final boolean isFull() {
        return this.count == this.elements.length;
    }

    public final E peek() {
        return (E) this.elements[this.head];
    }
}
