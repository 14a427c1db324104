package com.adventnet.zoho.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

public class BufferedQueueTest
{
	@Test
	public void keepsOrderAcrossSpillFilesAndAReopen() throws Exception
	{
		String dir=Files.createTempDirectory("bq").toString();
		BufferedQueue q=new BufferedQueue(dir,"ms",2);
		for(int i=1;i<=5;i++) {
			assertTrue(q.add(i));
		}
		assertEquals(1,q.get());
		q.close();

		q=new BufferedQueue(dir,"ms",2);
		for(int i=2;i<=5;i++) {
			assertEquals(i,q.get());
		}
		assertNull(q.get());
		assertTrue(q.isEmpty());
	}
}
