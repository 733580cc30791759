package com.meizu.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SqlUtilTest {

	@Test
	public void mainPrintsTheVerdictOfItsSamples() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped for a buffer and restored in finally so later tests print
		// normally.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SqlUtil.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Line separators are normalised, so the expected text holds on every platform.
		assertEquals("/*Write*/select .. = false\nselect .. = true\nupdate into .. = false\ninsert into .. = false\n"
				+ " /*Write*/ select .. = false\n/* r e*ad */ select .. = true\n update into ..  = false\n"
				+ "     \tinsert into .. = false\n", out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void onlyASelectWithoutTheWriteHintIsARead() {
		assertTrue(SqlUtil.isReadRequest("\n\tSeLeCt 1"));
		assertTrue(SqlUtil.isReadRequest("/* any */select 1"));
		// Only the word write in the comment counts as the hint, so writes does not.
		assertTrue(SqlUtil.isReadRequest("/*writes*/select 1"));
		assertTrue(SqlUtil.isReadRequest("/* hint **/ SELECT DATABASE()"));
		assertFalse(SqlUtil.isReadRequest("/*WRITE*/ SELECT 1"));
		assertFalse(SqlUtil.isReadRequest("sel"));
		assertFalse(SqlUtil.isReadRequest(""));
		assertFalse(SqlUtil.isReadRequest("delete from t"));
		// A second comment before the select means it is not taken as a read.
		assertFalse(SqlUtil.isReadRequest("/* a */ /* b */ select 1"));
	}
}
