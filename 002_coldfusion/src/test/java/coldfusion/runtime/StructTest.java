/*
 * Sixteen threads each put 5000 distinct keys into one Struct without any outside locking. The
 * size must equal 16 × 5000 = 80000, so an entry lost to a concurrent put fails the test.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A struct that cfthreads write at once keeps every entry. */
class StructTest {

    @Test
    void threadsWritingOneStructLoseNoEntry() throws Exception {
        Struct s = new Struct();
        Thread[] threads = new Thread[16];
        for (int t = 0; t < threads.length; t++) {
            // The lambda needs an effectively final copy of t.
            int n = t;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++)
                    s.put("k" + n + "_" + i, i);
            });
            threads[t].start();
        }
        for (Thread t : threads)
            t.join();
        assertEquals(80000, s.size());
    }
}
