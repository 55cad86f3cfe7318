/*
 * Receives UDP datagrams, unicast or multicast, on a background thread and serves their bytes
 * through b. j binds a socket to the host and port of the spec's uri, joins the group for
 * multicast addresses, and starts a PacketReceiver that packs consecutive datagrams into
 * allocations from allocator and offers each PacketBuffer to a bounded queue. b copies out
 * currentPacket, then takes the next buffer from the queue, discarding all but the newest when the
 * queue is full and counting that in OverflowCounter. close stops the receiver by closing the
 * socket and interrupting the thread, then releases every queued buffer.
 */
package tv.caldalin.smlexoplayer.datasource;

import android.net.Uri;

import com.google.android.exoplayer2.v2.d_2;
import com.google.android.exoplayer2.v2.i;
import com.google.android.exoplayer2.v2.q;
import com.google.android.exoplayer2.v2.r;
import com.google.android.exoplayer2.w2.p0;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UdpDataSource extends i {
    /**
     * Counts how often b found the queue full and discarded older buffers; j resets it on each
     * open.
     */
    public static final class OverflowCounter {
        public int count;
        public void reset() { count = 0; }
    }

    /**
     * Holds one allocation filled with one or more consecutive datagrams; length is the bytes
     * written by the receiver and position the bytes already copied out by b. A released buffer
     * has a null allocation and zero length and position.
     */
    private class PacketBuffer {
        d_2 allocation = null;
        int length = 0;
        int position = 0;

        public void allocate() {
            allocation = allocator.d();
            position = 0;
            length = 0;
        }

        /**
         * The allocation goes back to allocator only if one is held, so a second call just resets
         * the counters.
         */
        public void release() {
            if (allocation != null) {
                allocator.a(allocation);
                allocation = null;
            }
            position = 0;
            length = 0;
        }

        /**
         * Points the packet at the unused tail of the allocation, starting at offset a.b plus
         * length with capacity allocator.e() minus length, so the next receive appends after
         * earlier datagrams.
         */
        public void attachTo(DatagramPacket packet) {
            d_2 a = p0.l(allocation);
            packet.setData(a.a, a.b + length, allocator.e() - length);
        }
    }

    private class PacketReceiver implements Runnable {
        @Override
        public void run() {
            DatagramPacket packet = new DatagramPacket(new byte[0], 0);
            // The socket is read into a local once, so close setting the field to null cannot
            // reach this loop; closing the socket makes receive throw, which ends the loop.
            DatagramSocket receiveSocket = socket;

            // Runs until close clears opened or a receive fails; the failure is kept in
            // receiverError so b can rethrow it once the queue is empty.
            while (opened && receiverError == null) {
                PacketBuffer packetBuffer = new PacketBuffer();
                try {
                    packetBuffer.allocate();
                    // Keeps appending while at least 2000 bytes of room remain, so several
                    // datagrams share one buffer before it is queued.
                    while (packetBuffer.length + 2000 <= allocator.e() && opened) {
                        packetBuffer.attachTo(packet);
                        try {
                            receiveSocket.receive(packet);
                        } catch (IOException e) {
                            // A receive timeout is an IOException too, so no data for
                            // socketTimeoutMs stops the receiver and b later throws.
                            receiverError = e;
                            break;
                        }
                        packetBuffer.length += packet.getLength();
                    }

                    // Throwing InterruptedException sends a closed source down the same release
                    // path as an interrupted offer.
                    if (!opened) {
                        throw new InterruptedException("Source is closed already");
                    }

                    w(packetBuffer.length);
                    // Waits up to 500 ms for queue space; if b frees no slot in time the buffer is
                    // dropped and its allocation returned.
                    if (!packetQueue.offer(packetBuffer, 500, TimeUnit.MILLISECONDS)) {
                        // Packet was not consumed in configured timeout, release it
                        packetBuffer.release();
                    }
                } catch (InterruptedException e) {
                    packetBuffer.release();
                }
            }

            // Clears any interrupt left by close before the thread ends.
            Thread.interrupted(); // Clear interrupt status
        }
    }

    public OverflowCounter getCounters() { return counters; }

    /**
     * Constructs a UDP data source.
     * @param aggregateBufferSizeBytes Total memory allocated for buffering.
     * @param socketTimeoutMillis The maximum receive time, in milliseconds, before a receive operation
     *     times out.
     */
    public UdpDataSource(
            int aggregateBufferSizeBytes,
            int socketTimeoutMillis) {
        // Queue capacity and the allocator's count are both aggregateBufferSizeBytes divided by
        // 31584, e.g. 316,000 bytes gives 10; a budget below 31584 gives capacity zero, which
        // LinkedBlockingQueue rejects with IllegalArgumentException.
        super(true);
        this.socketTimeoutMs = socketTimeoutMillis;
        allocator = new r(true, 31584, aggregateBufferSizeBytes / 31584);
        packetQueue = new LinkedBlockingQueue<>(aggregateBufferSizeBytes / 31584);
        counters = new OverflowCounter();
        currentPacket = new PacketBuffer();
        receiverThread = null;
        receiverError = null;
    }

    @Override
    public Uri m() {
        return uri;
    }

    @Override
    public long j(q dataSpec) throws UdpDataSourceException {
        // uri is stored before any step that can throw, so m returns it even when opening fails.
        String host = (uri = dataSpec.a).getHost();
        int port = uri.getPort();

        y(dataSpec);

        counters.reset();

        try {
            address = InetAddress.getByName(host);
            socketAddress = new InetSocketAddress(address, port);

            // A multicast address gets a MulticastSocket bound to the group address and port that
            // then joins the group; any other address gets a plain bound DatagramSocket.
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(socketAddress);
                multicastSocket.joinGroup(address);
                multicastSocket.setReuseAddress(true);
                socket = multicastSocket;
            } else {
                socket = new DatagramSocket(socketAddress);
            }
            // socketTimeoutMs bounds each blocking receive in PacketReceiver.
            socket.setReceiveBufferSize(262144);
            socket.setSoTimeout(socketTimeoutMs);
        } catch (IOException e) {
            // close() skips a source that never opened, so the socket made above is closed here.
            if (multicastSocket != null) {
                multicastSocket.close();
                multicastSocket = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            throw new UdpDataSourceException(e);
        }

        // opened must be true before the receiver starts, because its loop exits at once while it
        // is false.
        opened = true;

        z(dataSpec);

        // Prepare for receiving
        receiverThread = new Thread(new PacketReceiver());
        receiverThread.start();
        try {
            // Priority is raised after start, and a refusal is tolerated.
            receiverThread.setPriority(Thread.MAX_PRIORITY);
        } catch (SecurityException ignored) {
            // We cannot set higher priority
        }

        // No length is reported; when no data is ready, b returns 0 rather than blocking.
        return -1L;
    }

    @Override
    public int b(byte[] buffer, int offset, int readLength)
            throws UdpDataSourceException {
        if (readLength == 0) {
            return 0;
        }

        PacketBuffer packet = currentPacket;
        // A new buffer is needed only once currentPacket is fully read; with the queue empty, b
        // returns 0 or rethrows a stored receiver error.
        if (packet.position == packet.length) {
            if (packetQueue.isEmpty()) {
                if (receiverError != null) {
                    throw new UdpDataSourceException(receiverError);
                }
                return 0;
            }

            currentPacket.release();

            try {
                // Queue is full: overflow handling
                if (packetQueue.remainingCapacity() == 0) {
                    counters.count++;

                    // Empty queue except latest packet ("Clear" queue for short period of time is the safest way to handle overflow event)
                    for (int q = packetQueue.size(); q > 1; --q) {
                        packetQueue.take().release();
                    }
                }

                currentPacket = packetQueue.take();

            } catch (InterruptedException e) {
                // Continue with the released current packet, which yields zero bytes; the caller
                // keeps its interrupt status.
                Thread.currentThread().interrupt();
            }
        }

        packet = currentPacket;
        // After an interrupted take, currentPacket is the released buffer with null allocation and
        // zero length, so 0 is returned.
        if (packet.allocation == null) {
            if (packet.length == 0) {
                // No "new" packet is taken
                return 0;
            } else {
                // This shouldn't normally happen
                throw new IllegalStateException("Packet has non-empty length with no data attached.");
            }
        }
        // Copies at most what remains in the buffer, e.g. 3000 bytes left and readLength 8192
        // copies 3000 and leaves position equal to length.
        readLength = Math.min(packet.length - packet.position, readLength);

        d_2 a = p0.l(packet.allocation);
        System.arraycopy(a.a, a.b + packet.position,
                buffer, offset, readLength);

        currentPacket.position += readLength;
        return readLength;
    }

    @Override
    public void close() {
        if (!opened) {
            return;
        }
        opened = false;

        if (multicastSocket != null) {
            try {
                multicastSocket.leaveGroup(address);
            } catch (IOException e) {
                // Do nothing.
            }
            multicastSocket = null;
        }

        // Closing the socket before interrupting the receiver makes its blocked receive throw;
        // join then waits at most 100 ms for it to finish.
        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (receiverThread != null) {
            try {
                if (receiverThread.isAlive()) {
                    receiverThread.interrupt();
                    receiverThread.join(100);
                }
            } catch (InterruptedException e) {
            }
        }

        // Each buffer still queued returns its allocation to allocator.
        try {
            while (!packetQueue.isEmpty()) {
                packetQueue.take().release();
            }
        } catch (InterruptedException e) {
        }

        currentPacket.release();

        uri = null;
        address = null;
        socketAddress = null;
        // Clearing receiverError keeps an old failure from being thrown after the next open.
        receiverError = null;

        x();
    }

    /**
     * Used by both the receiver thread and the thread calling b.
     */
    private final r allocator;
    private final int socketTimeoutMs;
    private final LinkedBlockingQueue<PacketBuffer> packetQueue;
    private final OverflowCounter counters;

    private Thread receiverThread;
    private PacketBuffer currentPacket;
    private IOException receiverError;

    /**
     * Read by the receiver loop as its stop signal and cleared first in close.
     */
    private boolean opened;
    private Uri uri;
    private InetAddress address;
    private InetSocketAddress socketAddress;
    private MulticastSocket multicastSocket;
    private DatagramSocket socket;

    /**
     * Wraps socket setup failures in j and receiver errors rethrown by b.
     */
    public static final class UdpDataSourceException extends IOException {
        public UdpDataSourceException(IOException cause) { super(cause); }
    }
}
