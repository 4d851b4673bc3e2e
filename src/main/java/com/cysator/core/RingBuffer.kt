package com.cysator.core

/**
 * Fixed-capacity ring buffer of [Double]. Pushing beyond capacity overwrites the oldest value.
 */
class RingBuffer(val capacity: Int) {
    /**
     * Guaranteeing capacity > 0 means the modulo in push and toList never divides by zero.
     */
    init {
        require(capacity > 0) { "RingBuffer capacity must be > 0" }
    }

    private val buf = DoubleArray(capacity)
    private var head = 0  // next write index
    private var count = 0

    fun push(value: Double) {
        buf[head] = value
        // Once the buffer is full, head always points at the oldest value, which is why toList
        // starts there.
        head = (head + 1) % capacity
        if (count < capacity) count++
    }

    val size: Int get() = count

    val isFull: Boolean get() = count == capacity

    fun clear() {
        // Old values stay in buf, but toList reads only the first count logical slots, so they are
        // never returned.
        head = 0
        count = 0
    }

    /** Contiguous snapshot in insertion order (oldest first). */
    fun toList(): List<Double> {
        val out = ArrayList<Double>(count)
        // When not full, the logical start is index 0; when full, it is `head`.
        val start = if (count < capacity) 0 else head
        for (i in 0 until count) {
            out.add(buf[(start + i) % capacity])
        }
        return out
    }

    fun variance(): Double = variance(toList())
}
