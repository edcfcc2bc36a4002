/*
 * Adapts blocking byte streams to NIO channels, so code that works with ByteBuffer can read from
 * an InputStream or write to an OutputStream. Each adapter extends AbstractInterruptibleChannel
 * and wraps every stream call in begin() and end(completed). If the calling thread is interrupted
 * during a stream call, the channel is closed, and closing the channel closes the wrapped stream.
 * read and write are synchronized, so calls on one stream are serialized. Each copies through a
 * temporary array when the buffer's own array cannot be used.
 */
package jp.co.ixnerex.toolbox.nio.channels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * {@link java.nio.channels.Channels}の補助クラスです.
 */
public class TbChannels {
	/**
	 * Holds only static factories and is never instantiated.
	 */
	private TbChannels() {}
	
	/**
	 * {@link InputStream}から{@link ReadableByteChannel}を作成します.
	 */
	public static ReadableByteChannel newChannel(InputStream stream) {
		return new InputStreamReadableChannel(stream);
	}
	
	/**
	 * {@link OutputStream}から{@link WritableByteChannel}を作成します.
	 */
	public static WritableByteChannel newChannel(OutputStream stream) {
		return new OutputStreamWritableChannel(stream);
	}
	
	private final static class OutputStreamWritableChannel extends AbstractInterruptibleChannel implements WritableByteChannel {
		private final OutputStream stream;
		
		/**
		 * A null stream is rejected at creation time, so the failure cannot surface later inside
		 * write or close.
		 */
		OutputStreamWritableChannel(OutputStream stream) {
			if (stream == null) {
				throw new NullPointerException();
			}
			this.stream = stream;
		}

		@Override
		protected final void implCloseChannel() throws IOException {
			// Called once by close(), or when an interrupt closes the channel, so the wrapped
			// stream is closed exactly when the channel is.
			stream.close();
		}

		@Override
		public final synchronized int write(ByteBuffer src) throws IOException {
			if (!isOpen()) {
				throw new ClosedChannelException();
			}

			// The bytes to write lie between position and limit. An empty buffer returns 0 without
			// calling begin() or touching the stream.
			int n = src.remaining();
			if (n <= 0) {
				return 0;
			}
			
			// A direct or read-only buffer has no accessible backing array, so its bytes are copied
			// out first. This advances src by n before the stream write runs.
			if (!src.hasArray()) {
				byte[] array = new byte[n];
				src.get(array);
				
				begin();
				try {
					stream.write(array, 0, n);
				}
				catch (Throwable t) {
					end(false);
					throw t;
				}
			}
			else {
				begin();
				try {
					// The stream reads straight from the heap array, starting at arrayOffset plus
					// position, so slices start at the right byte. For example, with offset 4,
					// position 10 and 6 remaining, array[14..20) is written. position is advanced
					// only after the write returns, so an exception leaves src unchanged.
					stream.write(src.array(), src.arrayOffset() + src.position(), n);
					((Buffer) src).position(src.position() + n);
				}
				catch (Throwable t) {
					end(false);
					throw t;
				}
			}
			// Reached only when the stream write returned normally in either branch.
			end(true);
			
			// OutputStream.write either consumes all n bytes or throws, so the full remaining
			// count is reported.
			return n;
		}
	}
	
	private final static class InputStreamReadableChannel extends AbstractInterruptibleChannel implements ReadableByteChannel {
		private final InputStream stream;
		
		InputStreamReadableChannel(InputStream stream) {
			if (stream == null) {
				throw new NullPointerException();
			}
			this.stream = stream;
		}

		@Override
		protected final void implCloseChannel() throws IOException {
			stream.close();
		}

		@Override
		public final synchronized int read(ByteBuffer dst) throws IOException {
			if (!isOpen()) {
				throw new ClosedChannelException();
			}

			// n starts as the free space in dst and is then replaced by the stream's result: a
			// byte count, or -1 at end of stream.
			int n = dst.remaining();
			// Direct buffers have no accessible array, so bytes are read into a temporary array of
			// the free size and then put into dst.
			if (dst.isDirect()) {
				byte[] array = new byte[n];
				
				begin();
				boolean completed;
				try {
					n = stream.read(array);
					// A -1 end-of-stream result is passed to end() as not completed.
					completed = (0 <= n);
				}
				catch (Throwable t) {
					end(false);
					throw t;
				}
				end(completed);
				
				// Only a positive count is copied. A -1 is returned unchanged, so the caller sees
				// end of stream in the usual channel form.
				if (0 < n) {
					dst.put(array, 0, n);
				}
			}
			else {
				begin();
				boolean completed;
				try {
					// Reads directly into the heap array at arrayOffset plus position, at most the
					// remaining space. position is advanced afterwards only by the number of bytes
					// actually read.
					n = stream.read(dst.array(), dst.arrayOffset() + dst.position(), n);
					completed = (0 <= n);
				}
				catch (Throwable t) {
					end(false);
					throw t;
				}
				end(completed);
				
				if (0 < n) {
					((Buffer) dst).position(dst.position() + n);
				}
			}
			
			return n;
		}
	}
}
