package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastApiContextLocal;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Контекст NIO-клиента. Обрабатывает события канала в отдельном фоновом потоке
 * и освобождает ресурсы при любом завершении работы.
 */
public class FastApiContextClientNIO<LT, RT extends RemoteApi> extends FastApiContextLocal<LT> implements Runnable {

    public final FastMetaApi<LT, ?> localApiMeta;
    public final FastMetaApi<?, RT> remoteApiMeta;

    /**
     * Future, который сигнализирует об успехе или ошибке подключения.
     */
    public final AFuture connectedFuture = AFuture.make();

    private final SocketChannel channel;
    private final Selector selector;
    private final SelectionKey key;

    /**
     * Every byte read is copied out and the buffer cleared before the next read, so one read never
     * takes in more than 65536 bytes.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);
    /**
     * Holds one framed packet, length prefix plus body, between position and limit; nothing remains
     * once it is all written. A packet whose total exceeds 65536 bytes is rejected in
     * writeToChannel.
     */
    private final ByteBuffer internalWriteBuffer = ByteBuffer.allocate(65536).limit(0);

    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private final DeserializerSizeStream deserializerSizeStream = new DeserializerSizeStream();
    /**
     * The bytes of a packet body that has not all arrived yet; the next read's bytes follow them.
     */
    private final DataInOut partialBody = new DataInOut();
    private final LNode logContext;

    public FastApiContextClientNIO(SocketChannel channel,
                                   FastMetaApi<LT, ?> localApiMeta,
                                   FastMetaApi<?, RT> remoteApiMeta,
                                   AFunction<RT, LT> localApi,
                                   LNode logContext) throws IOException {
        // The local implementation is built from a remote proxy bound to this same context, so
        // both directions share one channel.
        super(ctx -> localApi.apply(remoteApiMeta.makeRemote(ctx)));
        this.logContext = logContext;
        this.channel = Objects.requireNonNull(channel);
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;

        this.selector = Selector.open();
        // Non-blocking mode must be set before register(), which rejects a blocking channel.
        this.channel.configureBlocking(false);
        // Only OP_CONNECT at first; handleConnect switches interest to reads once the connect
        // completes.
        this.key = this.channel.register(this.selector, SelectionKey.OP_CONNECT);
        this.key.attach(this);

        // Создаем единственный выделенный поток для всей NIO-логики
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            try {
                // Daemon, so a worker left running never keeps the JVM alive; a channel already
                // closed here tears the context down instead.
                Thread t = new Thread(r, "NIO-Client-Worker-" + ((InetSocketAddress) channel.getRemoteAddress()).getPort());
                t.setDaemon(true);
                return t;
            } catch (ClosedChannelException e) {
                destroyChannel();
                return null;
            } catch (IOException e) {
                throw new RuntimeException("Failed to get remote address for thread name.", e);
            }
        });
        // The worker starts here, so all selector, read and write handling runs on this one
        // thread.
        executor.execute(this);

        // Когда future подключения отменяется, останавливаем и наш worker
        connectedFuture.onCancel(executor::shutdown);
    }

    /**
     * Единый цикл обработки NIO-событий. Работает в одном потоке.
     */
    @Override
    public void run() {
        try (var __ = Log.context(logContext)) {
            while (channel.isOpen() && !isClosed.get()) {
                // A wakeup() issued before select() makes that select() return at once, so output
                // queued before the loop turn is not held back until the next network event.
                if(!isEmpty()) {
                    selector.wakeup();
                }
                // Блокируемся, пока не произойдет хоть одно событие
                selector.select();

                // Selected keys must be removed by hand, otherwise the same events are reported
                // again on the next select().
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }

                    try {
                        // Checked independently, because one key can be readable and writable in
                        // the same round.
                        if (key.isConnectable()) {
                            handleConnect(key);
                        }
                        if (key.isReadable()) {
                            readFromChannel(key);
                        }
                        if (key.isWritable()) {
                            writeToChannel(key);
                        }
                    }
                    // Если ключ в любой момент отменился, выходим.
                    catch (CancelledKeyException e) {
                        destroyChannel();
                        break; // Выходим из цикла обработки ключей
                    }
                    catch (ClosedChannelException e) {
                        // Listed before IOException so that end of stream, which readFromChannel
                        // turns into ClosedChannelException, ends the worker instead of only being
                        // logged.
                        throw e; // Пробрасываем ошибку, чтобы обработать ее в общем catch блоке.
                    }
                    // Ошибка ввода-вывода (ошибка сокета, рассоединение) уничтожает канал.
                    catch (IOException e) {
                        Log.warn("I/O error on channel: $channel", e, "socket", "nio client", "channel", channel);
                        // A connect that fails here fails connectedFuture; once connected, it is
                        // already done and keeps that.
                        connectedFuture.tryError(e);
                        destroyChannel(); // Гарантированно уничтожаем канал
                    }
                }
                try {
                    // Write interest is added only when output is pending and the bit is not
                    // already set; writeToChannel clears it again once everything is written.
                    if (this.key.isValid() && !isEmpty() && (this.key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                        this.key.interestOps(this.key.interestOps() | SelectionKey.OP_WRITE);
                    }
                } catch (CancelledKeyException e) {
                    // Ключ был отменен прямо во время выполнения блока,
                    // просто игнорируем, цикл сам завершится.
                    Log.trace("SelectionKey was cancelled during interestOps modification. Exiting loop condition check.", "socket", "nio client", "channel", channel);
                }
            }
        } catch (ClosedChannelException e) {
            Log.info("Client channel closed gracefully: $channel", "socket", "nio client", "channel", channel);
            connectedFuture.error(e); // Если подключение еще не успело завершиться, это будет ошибкой
            return;
        } catch (ClosedSelectorException e) {
            Log.info("Client selector closed gracefully: $channel", "socket", "nio client", "channel", channel);
            connectedFuture.error(e); // Если подключение еще не успело завершиться, это будет ошибкой
            return;
        } catch (Exception e) {
            Log.warn("Client worker error for channel: $channel", e, "socket", "nio client", "channel", channel);
            connectedFuture.error(e);
            return;
        } finally {
            // ВАЖНО: Гарантированно очищаем все ресурсы при любом завершении потока
            destroyChannel();
        }
    }

    private void handleConnect(SelectionKey key) throws IOException {
        SocketChannel ch = (SocketChannel) key.channel();
        if (ch.isConnectionPending()) {
            // A refused or failed connection surfaces here as an IOException, which destroys the
            // channel and fails connectedFuture through the loop's handler.
            ch.finishConnect();
        }
        // Replaces OP_CONNECT entirely; write interest is added later by the loop or by flush.
        key.interestOps(SelectionKey.OP_READ);
        connectedFuture.done();
        Log.info("client connected successfully to: $address", "socket", "nio client", "address", ch.getRemoteAddress());
    }

    private void readFromChannel(SelectionKey key) throws IOException {
        int bytesRead = channel.read(readBuffer);
        // -1 means the peer closed its side; this is turned into the exception that ends the
        // worker.
        if (bytesRead == -1) {
            throw new ClosedChannelException(); // Сервер закрыл соединение
        }
        if (bytesRead == 0) {
            return; // Нет данных для чтения, нормальная ситуация для Selector
        }

        readBuffer.flip();
        byte[] rawBytes = new byte[readBuffer.remaining()];
        readBuffer.get(rawBytes);
        readBuffer.clear();

        partialBody.write(rawBytes);
        DataInOutStatic b = new DataInOutStatic(partialBody.toArray());
        while (b.isReadable()) {
            // False means the size prefix is not complete in these bytes; the stream is not reset
            // on this path, so the next read keeps feeding it.
            if (!deserializerSizeStream.put(b)) {
                return;
            }

            long size = deserializerSizeStream.getValue();

            // Пакет нулевого размера пропускаем, не закрывая соединение.
            if (size == 0) {
                deserializerSizeStream.reset();
                continue;
            }

            // The body is read with an int length, so a larger value cannot be represented.
            if (size > Integer.MAX_VALUE) {
                Log.error("Packet size too large: $size", "socket", "nio client", "size", size);
                throw new IOException("Packet too large");
            }

            if (b.getSizeForRead() < size) {
                Log.warn("received incomplete packet body.", "socket", "nio client", "expected", size, "available", b.getSizeForRead(), "channel", channel);
                // The size stays in the stream and the bytes here wait for the rest of the body.
                partialBody.write(b.readBytes(b.getSizeForRead()));
                return;
            }

            // Reset before the body is consumed so the next packet in the same bytes starts a
            // fresh prefix.
            deserializerSizeStream.reset();

            byte[] pkgBody = b.readBytes((int) size);
            try {
                // Any handler failure becomes an IOException so the worker destroys the channel.
                localApiMeta.makeLocal(this, pkgBody, localApi);
            } catch (Exception e) {
                Log.error("Error processing received NIO data: $error", e, "socket", "nio client", "error", e.getMessage(), "channel", channel);
                throw new IOException("Data processing error", e);
            }
        }
    }

    private void writeToChannel(SelectionKey key) throws IOException {
        if (!internalWriteBuffer.hasRemaining()) {
            byte[] rawData = remoteDataToArray();
            if (rawData.length > 0) {
                DataInOut sizeDataOut = new DataInOut();
                // The frame is the packed body length followed by the body; for a 300-byte body,
                // lengthBytes holds 300 in SerializerPackNumber form and totalSize is
                // lengthBytes.length + 300.
                new SerializerPackNumber().put(sizeDataOut, rawData.length);
                byte[] lengthBytes = sizeDataOut.toArray();

                int totalSize = lengthBytes.length + rawData.length;
                if (totalSize > internalWriteBuffer.capacity()) {
                    Log.error("Internal write buffer too small for packet of size: $totalSize", "socket", "nio client", "totalSize", totalSize);
                    throw new IllegalStateException("Internal write buffer too small for a single packet.");
                }
                internalWriteBuffer.clear();
                internalWriteBuffer.put(lengthBytes);
                internalWriteBuffer.put(rawData);
                internalWriteBuffer.flip();
            }
        }

        if (internalWriteBuffer.hasRemaining()) {
            channel.write(internalWriteBuffer);
        }

        if (!internalWriteBuffer.hasRemaining()) {
            internalWriteBuffer.clear().limit(0);
            // Fully written: drop write interest so an idle channel does not keep waking select().
            key.interestOps(SelectionKey.OP_READ);
        } else {
            internalWriteBuffer.compact();
            internalWriteBuffer.flip();
        }
    }

    /**
     * Публичный метод для принудительной отправки данных.
     * Включает интерес к записи и "будит" рабочий поток.
     */
    public void flush(AFuture sendFuture) {
        // Nothing queued: report success without touching the key or waking the worker.
        if (isEmpty()) {
            sendFuture.done();
            return;
        }
        if (!channel.isOpen()) {
            sendFuture.error(new ClosedChannelException());
            return;
        }
        try {
            // Called from other threads; the wakeup below makes a blocked select() pick up the new
            // interest set.
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        } catch (CancelledKeyException e) {
            // ключ был отменен после нашей проверки isEmpty, но до вызова interestOps.
            // Нам нужно немедленно сообщить об ошибке и выйти.
            sendFuture.error(new ClosedChannelException());
            return;
        }
        selector.wakeup();
        // Done means handed to the worker, not written to the socket.
        sendFuture.done(); // Считаем, что постановка в очередь - это успех
    }

    public AFuture close() {
        Log.info("client initiated close on channel: $channel", "socket", "nio client", "channel", channel);
        destroyChannel();
        return AFuture.completed();
    }

    private void destroyChannel() {
        // Only the first caller closes anything, whether it is the worker's own cleanup or
        // close(); later calls do nothing.
        if (isClosed.compareAndSet(false, true)) {
            try {
                if (channel.isOpen()) {
                    channel.close(); // Закрытие канала отменит связанный с ним ключ
                }
                // Selector нужно закрыть, чтобы разбудить его из select() и завершить цикл run()
                selector.close();
            } catch (IOException e) {
                Log.error("Error closing NIO client resources for: $channel", e, "socket", "nio client", "channel", channel);
            }
        }
    }
}
