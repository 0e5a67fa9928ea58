import java.util.ArrayList;

//================================================================================
// Buffer
//================================================================================

/** A pooled array of bytes. */
class Buffer {
	// ensure thread safety
	public static synchronized Buffer get() {
		// initialize variables
		Buffer buffer = null;
		
		// get a buffer from the pool or create a new one if one does not exist in the pool
		if (_pool.size() > 0) {
			// Taking the last element avoids shifting the rest of the list on removal.
			buffer = _pool.get(_pool.size() - 1);
			_pool.remove(_pool.size() - 1);
		} else {
			// A new buffer holds 4096 bytes, with n counting the valid ones.
			buffer = new Buffer();
		}
		return buffer;
	}
	
	// reuse the buffer
	public void release() {
		// reset byte count
		this.n = 0;
		
		// add buffer to pool, under the class lock that get() holds too
		synchronized (Buffer.class) { _pool.add(this); }
	}
	
	// array of bytes to read or write
	public byte[] ary = new byte[4096];
	
	// length of bytes, in byte count
	public int n = 0;
	
	/**
	 * The pool has no size limit. Releasing one buffer twice adds it twice, so two later get()
	 * calls share one array.
	 */
	private static ArrayList<Buffer> _pool = new ArrayList<>();
}
