package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ThreadTrueThreadTest {

	public static String slowEcho(String s) throws InterruptedException {
		Thread.sleep(200);
		return s;
	}

	@Test
	void anInterruptedCallerGetsTheResultAndKeepsItsInterrupt() throws Exception {
		Method echo = ThreadTrueThreadTest.class.getMethod("slowEcho", String.class);
		byte[] key = {9, 1};
		Thread.currentThread().interrupt();
		assertEquals("a", ThreadTrueInvoker.instance().invoke(echo, null, new Object[] {"a"}, key));
		assertTrue(Thread.interrupted());
		assertEquals("b", ThreadTrueInvoker.instance().invoke(echo, null, new Object[] {"b"}, key));
	}
}
