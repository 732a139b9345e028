/*
 * Kotlin-style one-argument function that pushes a received list of bytes into its owning
 * ByteQueue through ByteQueue.enqueueAll and returns Unit.
 */
package app.thread;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ByteListHandler extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<List<? extends Byte>, kotlin.Unit> {
    public final ByteQueue owner;

    public ByteListHandler(ByteQueue byteQueue, byte[] bytes, int i) {
        super(1);
        this.owner = byteQueue;
    }

    @Override
    public kotlin.Unit invoke(List<? extends Byte> list) {
        if (list != null) {
            ByteQueue.enqueueAll(this.owner, list);
        } else {
            // A null list never reaches the queue, because the parameter check throws first.
            Intrinsics.checkParameterIsNotNull(list, "it");
            throw null;
        }
        return kotlin.Unit.INSTANCE;
    }
}
