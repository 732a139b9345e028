package app.thread;

import java.util.List;

public final class ByteListHandler extends support.core.d_2 implements kotlin.jvm.functions.Function1<List<? extends Byte>, kotlin.Unit> {
    public final ByteQueue owner;

    public ByteListHandler(ByteQueue byteQueue, byte[] bytes, int i) {
        super(1);
        this.owner = byteQueue;
    }

    @Override
    public kotlin.Unit invoke(List<? extends Byte> o) {
        List list = (List) o;
        // A null list never reaches the queue and the call throws instead. Otherwise the whole
        // list is enqueued on the owner.
        if (list != null) {
            ByteQueue.enqueueAll(this.owner, list);
        } else {
            support.core.c_2.throwParameterIsNullException("it");
            throw null;
        }
        return kotlin.Unit.INSTANCE;
    }
}
