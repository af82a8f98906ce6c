/*
 * Tests of ThreadTrueInvoker that call JDK methods and a slow static method through invoke and
 * newInstance. Each test passes its own byte key, so no two tests use the same key. The tests
 * check four things: a caller's interrupt flag survives a call, concurrent callers get their own
 * results, callers sharing a key run on one thread, and errors from reflection reach the caller.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ThreadTrueThreadTest {

	/**
	 * Sleeps for 200 ms, so the call is still running on the worker while the caller waits for it.
	 */
	public static String slowEcho(String s) throws InterruptedException {
		Thread.sleep(200);
		return s;
	}

	@Test
	void anInterruptedCallerGetsTheResultAndKeepsItsInterrupt() throws Exception {
		Method echo = ThreadTrueThreadTest.class.getMethod("slowEcho", String.class);
		byte[] key = {9, 1};
		// The caller is interrupted before it calls. The call must still return "a", and
		// Thread.interrupted must then report the flag as set (reading it also clears it), so the
		// second call starts with no interrupt.
		Thread.currentThread().interrupt();
		assertEquals("a", ThreadTrueInvoker.instance().invoke(echo, null, new Object[] {"a"}, key));
		assertTrue(Thread.interrupted());
		assertEquals("b", ThreadTrueInvoker.instance().invoke(echo, null, new Object[] {"b"}, key));
	}

	@Test
	void callersSharingAWorkerEachGetTheirOwnResult() throws Exception {
		Method valueOf = String.class.getMethod("valueOf", int.class);
		ExecutorService callers = Executors.newFixedThreadPool(4);
		try {
			// Four threads make 2000 calls on one key. Each future must hold the String.valueOf of
			// its own n; for example, future 7 must hold "7". The preemptive 20-second limit turns
			// a stuck call into a failure instead of a hang.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				List<Future<Object>> results = new ArrayList<>();
				for (int i = 0; i < 2000; i++) {
					int n = i;
					results.add(callers.submit(() -> ThreadTrueInvoker.instance().invoke(valueOf, null, new Object[] {n}, new byte[] {9, 2})));
				}
				for (int i = 0; i < results.size(); i++)
					assertEquals(String.valueOf(i), results.get(i).get());
			});
		} finally {
			callers.shutdownNow();
		}
	}

	@Test
	void callersWithANewKeyAtOnceGetOneWorker() throws Exception {
		Method current = Thread.class.getMethod("currentThread");
		ExecutorService callers = Executors.newFixedThreadPool(8);
		try {
			// The barrier releases all eight callers at the same moment, so they race to be the
			// first to use the new key.
			CyclicBarrier start = new CyclicBarrier(8);
			List<Future<Object>> workers = new ArrayList<>();
			for (int i = 0; i < 8; i++)
				workers.add(callers.submit(() -> {
					start.await();
					return ThreadTrueInvoker.instance().invoke(current, null, new Object[0], new byte[] {9, 3});
				}));
			// Each call returns Thread.currentThread as seen on the worker. Finding the same
			// Thread in all eight results shows that one worker ran every call for the key.
			for (Future<Object> worker : workers)
				assertSame(workers.get(0).get(), worker.get());
		} finally {
			callers.shutdownNow();
		}
	}

	public abstract static class Shape {
	}

	@Test
	void constructingAnAbstractClassThrows() throws Exception {
		// Shape is abstract, so invoking its constructor must throw InstantiationException, the
		// same as Constructor.newInstance does.
		Constructor<?> ctor = Shape.class.getConstructor();
		assertThrows(InstantiationException.class, () -> ThreadTrueInvoker.instance().newInstance(ctor, new Object[0], new byte[] {9, 4}));
	}
}
