/*
 * Snapshot of JVM heap use and total physical memory, taken once by get and read through the
 * getters. Sizes are whole megabytes, rounded down by integer division. Percentages are relative
 * to the heap maximum and kept to two decimals.
 */
package utility.hardware;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import com.sun.management.OperatingSystemMXBean;

import utility.tools.Math;

/**
 * 内存占用，单位 MB
 */
public class Memory {
    private long heapUsedMemory;
    private long heapCommittedMemory;
    private long heapMaxMemory;
    private long totalMemory;
    private double heapUsedMemoryUsagePercent;
    private double heapCommittedMemoryUsagePercent;

    public static Memory get() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        Memory memory = new Memory();
        memory.heapUsedMemory = heap.getUsed() / 1024 / 1024;
        memory.heapCommittedMemory = heap.getCommitted() / 1024 / 1024;
        // If the heap maximum is undefined, getMax returns -1; that gives 0 here after integer
        // division and negative percentages below.
        memory.heapMaxMemory = heap.getMax() / 1024 / 1024;
        // The cast to the com.sun.management bean is needed because only it exposes total physical
        // memory size.
        memory.totalMemory = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / 1024 / 1024;
        // For example, 256 MB used out of a 1024 MB maximum gives 25.0.
        memory.heapUsedMemoryUsagePercent = Math.div(heap.getUsed() * 100.0, heap.getMax(), 2);
        memory.heapCommittedMemoryUsagePercent = Math.div(heap.getCommitted() * 100.0, heap.getMax(), 2);
        return memory;
    }

    public long getHeapUsedMemory() {
        return heapUsedMemory;
    }

    public long getHeapCommittedMemory() {
        return heapCommittedMemory;
    }

    public long getHeapMaxMemory() {
        return heapMaxMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public double getHeapUsedMemoryUsagePercent() {
        return heapUsedMemoryUsagePercent;
    }

    public double getHeapCommittedMemoryUsagePercent() {
        return heapCommittedMemoryUsagePercent;
    }
}
