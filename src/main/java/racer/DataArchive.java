/*
 * Reads a packed resource archive of named byte blobs and named 16-bit tables, then hands them out
 * by name or by index. The header holds two little-endian 16-bit counts. Then, first for each blob
 * and then for each table, it holds a 32-bit size and a zero-terminated name, and the payloads
 * follow in that same order. open reads only the header and allocates buffers; readNext then fills
 * one entry per call until it returns 0, while loadAll reads header and payloads in one call.
 * release drops every array and closes any stream still open, after which name lookups find
 * nothing.
 */
package racer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class DataArchive {
	/**
	 * Payload buffers sized from the header; entry i pairs with blobNames[i] and blobSizes[i].
	 */
	private byte[][] blobs = null;
	private int blobCount = 0;
	private String[] blobNames = null;
	private short[] blobSizes = null;
	/**
	 * Each table holds tableSizes[i] >> 1 shorts, so a 10-byte entry gives 5 values.
	 */
	private short[][] tables = null;
	private int tableCount = 0;
	private short[] tableSizes = null;
	private String[] tableNames = null;
	/**
	 * The stream stays open from open until readNext reaches the end; cursor is the next entry to
	 * fill, counting blobs first and then tables, or -1 when no incremental read is in progress.
	 */
	private InputStream stream = null;
	private int cursor = -1;
	
	public DataArchive() {}
	
	/**
	 * Can be called with nothing loaded. The stream branch runs only while an incremental read is
	 * pending, and errors from close are ignored.
	 */
	public void release() {
		if (this.blobs != null) {
			for (int i = 0; i < this.blobCount; i++) {
				this.blobs[i] = null;
			}
		}
		
		this.blobCount = 0;
		this.blobs = null;
		this.blobSizes = null;
		this.blobNames = null;
		this.tables = null;
		this.tableCount = 0;
		this.tableSizes = null;
		this.tableNames = null;
		
		if (this.stream != null) {
			try {
				this.stream.close();
			}
			catch (Exception e) {}
			
			this.stream = null;
			this.cursor = -1;
		}
		
		System.gc();
	}
	
	/**
	 * Returns the blob count, or 0 when the header cannot be read, because the catch path resets
	 * blobCount through release. A missing resource gives a null stream, which fails at the first
	 * read and takes that path.
	 */
	public int open(String path) {
		this.release();
		System.gc();
		
		try {
			this.stream = this.getClass().getResourceAsStream(path);
			this.blobCount = this.readShort(this.stream);
			this.tableCount = this.readShort(this.stream);
			this.blobNames = new String[this.blobCount];
			this.blobSizes = new short[this.blobCount];
			this.blobs = new byte[this.blobCount][];
			this.tableNames = new String[this.tableCount];
			this.tableSizes = new short[this.tableCount];
			this.tables = new short[this.tableCount][];
			
			int n;
			System.gc();
			
			for (n = 0; n < this.blobCount; ++n) {
				// Sizes are stored as 32-bit values but kept here as shorts.
				this.blobSizes[n] = (short) this.readInt(this.stream);
				this.blobNames[n] = readString(this.stream);
				this.blobs[n] = new byte[this.blobSizes[n]];
			}
			
			for (n = 0; n < this.tableCount; ++n) {
				this.tableSizes[n] = (short) this.readInt(this.stream);
				this.tableNames[n] = readString(this.stream);
				this.tables[n] = new short[this.tableSizes[n] >> 1];
			}
			
			// Setting cursor to 0 arms readNext; no payload has been read yet.
			this.cursor = 0;
			System.gc();
		}
		catch (Exception e) {
			this.release();
		}
		
		return this.blobCount;
	}
	
	/**
	 * Returns 1 after filling one entry, 0 once every entry is read and the stream is closed, -1
	 * when no read is pending, and -2 after a read error, which also releases everything. With 3
	 * blobs and 2 tables, callers see five 1s and then a 0.
	 */
	public int readNext() {
		if (this.cursor == -1) {
			return -1;
		}
		else {
			if (this.cursor == this.blobCount + this.tableCount) {
				try {
					this.stream.close();
				}
				catch (Exception e) {}
				
				this.stream = null;
				this.cursor = -1;
				return 0;
			}
			else {
				try {
					if (this.cursor >= this.blobCount) {
						// Tables follow blobs in the stream, so cursor minus blobCount is the
						// table index.
						int table = this.cursor - this.blobCount;
						
						for (int n = 0; n < this.tableSizes[table] >> 1; ++n) {
							this.tables[table][n] = this.readShort(this.stream);
						}
					}
					else {
						// readFully waits for the whole blob or throws at end of stream.
						// DataInputStream holds no buffer of its own, so the shared stream stays
						// aligned for the next entry.
						new DataInputStream(this.stream).readFully(this.blobs[this.cursor], 0, this.blobSizes[this.cursor]);
					}
					
					++this.cursor;
					return 1;
				}
				catch (Exception e) {
					this.release();
					return -2;
				}
			}
		}
	}
	
	/**
	 * Parses the header the same way as open but reads every payload at once from a local stream;
	 * cursor is left as it was.
	 */
	public void loadAll(String path) {
		System.gc();
		
		try {
			InputStream in = this.getClass().getResourceAsStream(path);
			this.blobCount = this.readShort(in);
			this.tableCount = this.readShort(in);
			this.blobNames = new String[this.blobCount];
			this.blobSizes = new short[this.blobCount];
			this.blobs = new byte[this.blobCount][];
			this.tableNames = new String[this.tableCount];
			this.tableSizes = new short[this.tableCount];
			this.tables = new short[this.tableCount][];
			int n;
			System.gc();
			
			for (n = 0; n < this.blobCount; ++n) {
				this.blobSizes[n] = (short) this.readInt(in);
				this.blobNames[n] = readString(in);
				this.blobs[n] = new byte[this.blobSizes[n]];
			}
			
			for (n = 0; n < this.tableCount; ++n) {
				this.tableSizes[n] = (short) this.readInt(in);
				this.tableNames[n] = readString(in);
				this.tables[n] = new short[this.tableSizes[n] >> 1];
			}
			
			for (n = 0; n < this.blobCount + this.tableCount; ++n) {
				try {
					if (n >= this.blobCount) {
						int table = n - this.blobCount;
						
						for (int m = 0; m < this.tableSizes[table] >> 1; ++m) {
							this.tables[table][m] = this.readShort(in);
						}
					}
					else {
						new DataInputStream(in).readFully(this.blobs[n], 0, this.blobSizes[n]);
					}
				}
				catch (Exception e) {
					this.release();
				}
			}
			
			System.gc();
		}
		catch (Exception e) {
			System.gc();
		}
	}
	/**
	 * Linear search by exact name: the first match wins, and -1 means absent. A null name throws
	 * once any entry exists.
	 */
	public int indexOfBlob(String name) {
		for (int n = 0; n < this.blobCount; ++n) {
			if (name.equals(this.blobNames[n])) {
				return n;
			}
		}
		
		return -1;
	}
	public int indexOfTable(String name) {
		for (int n = 0; n < this.tableCount; ++n) {
			if (name.equals(this.tableNames[n])) {
				return n;
			}
		}
		
		return -1;
	}
	/**
	 * Gives 0 for an unknown name, otherwise the size read from the header.
	 */
	public int blobSizeByName(String name) {
		int index = this.indexOfBlob(name);
		return index == -1 ? 0 : this.blobSize(index);
	}
	public byte[] blobByName(String name) {
		int index = this.indexOfBlob(name);
		return index == -1 ? null : this.blobAt(index);
	}
	public short[] tableByName(String name) {
		int index = this.indexOfTable(name);
		return index == -1 ? null : this.tableAt(index);
	}
	/**
	 * The index accessors do no range check, so an index outside the archive throws.
	 */
	public int blobSize(int index) {
		return this.blobSizes[index];
	}
	public byte[] blobAt(int index) {
		return this.blobs[index];
	}
	public short[] tableAt(int index) {
		return this.tables[index];
	}
	public Image[] imagesByName(String name) {
		int index = this.indexOfBlob(name);
		return index == -1 ? null : this.imagesAt(index);
	}
	/**
	 * The blob starts with a 32-bit image count. Image n has its offset at byte 4 + 8n and its
	 * length at 8 + 8n, so image 2 reads bytes 20 and 24.
	 */
	public Image[] imagesAt(int index) {
		byte[] data = this.blobs[index];
		int count = readIntAt(data, 0);
		Image[] images = new Image[count];
		
		// each entry holds an offset and a length into the same blob
		for (int n = 0; n < count; ++n) {
			images[n] = Image.createImage(data, readIntAt(data, 4 + (n << 3)), readIntAt(data, 8 + (n << 3)));
		}
		
		return images;
	}
	
	/**
	 * Little-endian: the first byte is least significant, so bytes 16, 0, 0, 0 give 16.
	 */
	private int readInt(InputStream in) throws Exception {
		return in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16 | (in.read() & 255) << 24;
	}
	private short readShort(InputStream in) throws Exception {
		return (short) (in.read() & 255 | (in.read() & 255) << 8);
	}
	private int readIntAt(byte[] data, int offset) {
		return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
	}
	/**
	 * Appends bytes up to a 0 terminator, each byte as one char, with no multi-byte decoding.
	 */
	private static String readString(InputStream in) throws Exception {
		String result = "";
		int ch = in.read();
		
		while (ch != 0) {
			result = result + (char) ch;
			ch = in.read();
		}
		
		return result;
	}
}
