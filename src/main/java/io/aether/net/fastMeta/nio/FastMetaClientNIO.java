/*
 * Keeps opening a non-blocking socket to the URI until one connection context reports a finished
 * connect, then completes resultFuture with that context. connect stores the settings once and
 * schedules the first attempt; each attempt task checks currentContextRef, builds a
 * FastApiContextClientNIO and hands it to setupContextListeners. Its listener either finalizes
 * resultFuture or clears the reference, closes the context and schedules another attempt after
 * RECONNECT_DELAY_MS. A per-attempt timeout forces a stalled connect into that same error path,
 * and destroy cancels resultFuture, the pending task and the current context.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaClient;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.RU;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * NIO-клиент, который повторяет попытки подключения, пока соединение не будет установлено.
 */
public class FastMetaClientNIO<LT, RT extends RemoteApi> implements FastMetaClient<LT, RT> {

    // Константы для управления поведением переподключения.
    private static final long RECONNECT_DELAY_MS = 500;
    /**
     * Timeout applied to each context's connectedFuture; a connect still unfinished after 800 ms
     * is failed on purpose so the listener retries it.
     */
    private static final long CONNECT_ATTEMPT_TIMEOUT_MS = 800;

    // --- Конфигурация (устанавливается один раз) ---
    private URI uri;
    /**
     * Set together with uri by connect and read by every attempt task; a non-null uri is what
     * makes a second connect call fail.
     */
    private FastMetaApi<LT, ?> localApiMeta;
    private FastMetaApi<?, RT> remoteApiMeta;
    private AFunction<RT, LT> localApi;

    // --- Состояние (управляется потокобезопасно) ---
    private final AtomicReference<FastApiContextClientNIO<LT, RT>> currentContextRef = new AtomicReference<>();
    private final LNode logContext = Log.createContext();
    /**
     * Holds only the most recently scheduled attempt, since each scheduleConnectAttempt overwrites
     * it; destroy can cancel just that one.
     */
    private final AtomicReference<ScheduledFuture<?>> connectAttemptFutureRef = new AtomicReference<>();

    // --- Результат ---
    private final ARFuture<FastApiContextClientNIO<LT, RT>> resultFuture = ARFuture.make();

    /**
     * A caller cancelling the returned future also stops pending attempts and closes the current
     * context through destroy(true).
     */
    public FastMetaClientNIO() {
        resultFuture.onCancel(() -> {
            Log.warn("Connection cancelled via resultFuture for URI: $uri", "uri", uri);
            destroy(true);
        });
    }

    public ARFuture<FastApiContextClientNIO<LT, RT>> connect(URI uri, FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta, AFunction<RT, LT> localApi) {
        if (this.uri != null) {
            return ARFuture.doThrow(new IllegalStateException("Client connection parameters were already set. Create a new client instance."));
        }
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;
        this.localApi = localApi;

        // resultFuture may already be cancelled before connect runs; then it is returned as is and
        // no attempt is ever scheduled.
        if (resultFuture.isFinalStatus()) {
            return resultFuture;
        }

        scheduleConnectAttempt(0L);
        return resultFuture;
    }

    /**
     * resultFuture is checked both here and inside the task, because it can become final during
     * the delay between scheduling and running.
     */
    private void scheduleConnectAttempt(long delayMs) {
        if (resultFuture.isFinalStatus()) {
            return;
        }

        ARunnable connectionTask = Log.wrap((ARunnable) () -> {
            if (resultFuture.isFinalStatus()) {
                Log.debug("Connection task aborted, result is final.", "uri", uri);
                return;
            }

            // Three cases: a connected context finishes resultFuture, a context still connecting
            // means waiting another 500 ms, and a context already in error is dropped so a fresh
            // attempt starts right away.
            FastApiContextClientNIO<LT, RT> existingContext = currentContextRef.get();
            if (existingContext != null) {
                // 1. Самый простой случай: подключение УСПЕШНО И ЗАВЕРШЕНО.
                if (existingContext.connectedFuture.isDone()) {
                    Log.info("Found completed context during check. Finalizing.", "uri", uri);
                    resultFuture.tryDone(existingContext);
                    return;
                }
                // 2. Подключение еще в процессе. Просто ждем.
                if (!existingContext.connectedFuture.isError()){
                    Log.debug("Connection attempt already in progress. Waiting.", "uri", uri);
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                    return;
                }

                // 3. Контекст существует, но он уже завершился с ошибкой.
                // Это значит, что наш слушатель на ошибку еще не успел сработать.
                // Мы должны очистить контекст и немедленно попробовать снова.
                Log.warn("Found stale context in error state. Clearing and retrying...", "uri", uri);
                // compareAndSet clears the reference only if it still points at this stale
                // context, not at one another attempt has installed since.
                currentContextRef.compareAndSet(existingContext, null);
                existingContext.close(); // Обязательно закрываем старый контекст!
            }

            SocketChannel channel = null;
            FastApiContextClientNIO<LT, RT> newContext = null;
            try {
                InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
                Log.info("Attempting connection to: $uri", "socket", "nio client", "uri", uri, "address", address);

                // connect on a non-blocking channel returns at once; the context's worker
                // completes it on OP_CONNECT, and a refused connection fails connectedFuture
                // there.
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                channel.connect(address);

                newContext = new FastApiContextClientNIO<>(channel, localApiMeta, remoteApiMeta, localApi, logContext);

                // Only one context may be current; if another attempt installed one first, this
                // context is closed and the task waits by rescheduling.
                if (currentContextRef.compareAndSet(null, newContext)) {
                    // Сюда попадаем в случае успеха
                    setupContextListeners(newContext);
                } else {
                    Log.warn("Connection race condition. Aborting redundant attempt.", "uri", uri);
                    newContext.close();
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                }
            } catch (IOException e) {
                // Reached when opening the channel, starting the connect or building the context
                // throws, so no listener was set up and the retry is scheduled here instead.
                String errorType = e.getClass().getSimpleName();
                Log.warn("Synchronous connection setup failed with $errorType for URI: $uri. Retrying in $delayMs...", e,
                        "socket", "nio client", "uri", uri, "errorType", errorType, "delayMs", RECONNECT_DELAY_MS);

                closeChannelQuietly(channel);
                // newContext is still null if the constructor threw, so the reference is changed
                // only when this attempt's own context had been installed.
                currentContextRef.compareAndSet(newContext, null);

                scheduleConnectAttempt(RECONNECT_DELAY_MS);

            } catch (Exception e) {
                Log.warn("Critical connection setup failed for URI: $uri. Retrying in $delayMs...", e,
                        "socket", "nio client", "uri", uri, "delayMs", RECONNECT_DELAY_MS);

                closeChannelQuietly(channel);
                currentContextRef.compareAndSet(newContext, null);

                scheduleConnectAttempt(RECONNECT_DELAY_MS);
            }
        });

        // Stored after scheduling so destroy can cancel the pending attempt; a destroy between
        // these two lines would not see this one, but the task's own final-status check then stops
        // it.
        ScheduledFuture<?> newAttempt = RU.schedule(delayMs, connectionTask);
        connectAttemptFutureRef.set(newAttempt);
    }

    /**
     * The listener is added before the timeout, so an error raised by the timeout is handled by
     * the same retry logic.
     */
    private void setupContextListeners(FastApiContextClientNIO<LT, RT> context) {
        AFuture connectedFuture = context.connectedFuture;

        // Сначала устанавливаем основную логику обработки результата.
        connectedFuture.addListener(Log.wrap((AConsumer<AFuture>) future -> {
            try {
                if (resultFuture.isFinalStatus()) {
                    return;
                }
                if (future.isDone()) {
                    Log.info("Connection successful for URI: $uri", "socket", "nio client", "uri", uri);
                    // tryDone fails if resultFuture became final, for example by cancellation,
                    // after the check above; the context is then closed so its worker and socket
                    // do not linger.
                    if (!resultFuture.tryDone(context)) {
                        Log.warn("Connection succeeded but resultFuture was already final. Closing context.", "uri", uri);
                        context.close();
                    }
                }
                else if (future.isError()) {
                    Log.warn("Asynchronous connection error for URI: $uri. Attempting reconnect...",
                            future.getError(), "socket", "nio client", "uri", uri);
                    currentContextRef.compareAndSet(context, null);
                    context.close();
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                }
                else if(future.isCanceled()) {
                    Log.warn("Connection context was cancelled internally for URI: $uri. Retrying...", "socket", "nio client", "uri", uri);
                    // A cancelled context is removed from the reference so the next attempt sees
                    // no context and opens a new channel.
                    currentContextRef.compareAndSet(context, null);
                    // Начинаем процесс заново для ВСЕХ, кто ждет на этом resultFuture
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                }
            } catch (Exception e) {
                // Any failure in this listener still leads to cleanup and, unless resultFuture is
                // final, a new attempt, so the retry chain never stops silently.
                Log.warn("CRITICAL: Failure inside connection listener. Retrying.", e, "uri", uri);
                try {
                    // Аварийная очистка
                    currentContextRef.compareAndSet(context, null);
                    context.close();
                } finally {
                    // Чтобы процесс не остановился, запускаем следующую попытку,
                    // если конечный результат еще не достигнут.
                    if (!resultFuture.isFinalStatus()) {
                        scheduleConnectAttempt(RECONNECT_DELAY_MS);
                    }
                }
            }
        }));

        // Затем устанавливаем таймаут для "зависших" соединений.
        connectedFuture.timeoutMs(CONNECT_ATTEMPT_TIMEOUT_MS, () -> {
            // Skipped when the connect already succeeded or failed, or when the whole client is
            // done, so a late timer does not fail a finished future.
            if (resultFuture.isFinalStatus() || connectedFuture.isFinalStatus()) {
                return;
            }
            Log.warn("Connection attempt timed out (stalled context) for URI: $uri. Retrying...", "uri", uri);
            // Erroring connectedFuture fires the listener above, which closes this context and
            // schedules the next attempt.
            connectedFuture.error(new RuntimeException("Connection context stalled (timeout " + CONNECT_ATTEMPT_TIMEOUT_MS + "ms)"));
        });
    }

    /**
     * Used only when no context owns the channel yet or construction failed; a close error is
     * ignored since the attempt is abandoned anyway.
     */
    private void closeChannelQuietly(SocketChannel channel) {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Order: cancel resultFuture first so running tasks and listeners see a final status, then
     * cancel the pending attempt, then close the current context.
     */
    public AFuture destroy(boolean force) {
        Log.info("Destroying FastMetaClient (force=$force) for URI: $uri", "force", force, "uri", uri);

        resultFuture.tryCancel();

        // getAndSet and the later getAndSet on the context reference let only one of several
        // concurrent destroy calls cancel or close each item.
        ScheduledFuture<?> scheduledFuture = connectAttemptFutureRef.getAndSet(null);
        if(scheduledFuture!=null) {
            scheduledFuture.cancel(force);
        }

        FastApiContextClientNIO<LT, RT> context = currentContextRef.getAndSet(null);
        if (context == null) {
            Log.debug("No active connection context to destroy.", "uri", uri);
            return AFuture.completed();
        }

        Log.info("Initiating context destruction (force=$force).", "socket", "nio client", "force", force);
        // The context's close shuts its channel and selector at once and returns an already
        // completed future.
        return context.close();
    }
}
