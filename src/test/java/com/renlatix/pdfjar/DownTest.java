/*
 * Checks that each down overload of the three clients copies a file's bytes to the OutputStream
 * given without change, and that a failing write comes out as UncheckedIOException. The same
 * random data is compared after each copy, so a dropped, doubled or reordered block fails the
 * test.
 */
package com.renlatix.pdfjar;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import com.renlatix.pdfjar.server.ServerSealUtils;

/* A file handed to a download stream arrives whole */
public class DownTest {

	@Test
	public void everyDownHandsTheWholeFile() throws Exception {
		// 3 MB plus 17 bytes is odd, so no power-of-two buffer divides it and the copy must end on
		// a partial read.
		byte[] data = new byte[3 * 1024 * 1024 + 17];
		// Seed 7 gives the same content on every run.
		new Random(7).nextBytes(data);
		File file = File.createTempFile("down", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), data);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		RenlatixSignUtils.getInstance(StandIn.url()).down(file, os);
		assertArrayEquals(data, os.toByteArray());

		os = new ByteArrayOutputStream();
		ItpPdfSealInstance.getInstance().down(file, os);
		assertArrayEquals(data, os.toByteArray());

		ServerSealUtils ssu = ServerSealUtils.getInstance();
		os = new ByteArrayOutputStream();
		ssu.down(file, os);
		assertArrayEquals(data, os.toByteArray());

		os = new ByteArrayOutputStream();
		// down(path) gives an InputStream, which the two-argument down then drains.
		ssu.down(ssu.down(file.getPath()), os);
		assertArrayEquals(data, os.toByteArray());

		os = new ByteArrayOutputStream();
		// A stream not backed by a file must arrive whole too.
		ssu.down(new ByteArrayInputStream(data), os);
		assertArrayEquals(data, os.toByteArray());
	}

	@Test(expected = UncheckedIOException.class)
	public void aFailedWriteIsNotShownAsSuccess() throws Exception {
		File file = File.createTempFile("down", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[100]);
		// Every one-byte write fails, so the test passes only if down rethrows the IOException as
		// UncheckedIOException.
		ItpPdfSealInstance.getInstance().down(file, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		});
	}
}
