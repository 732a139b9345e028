package app.thread;

import java.util.List;

public final class ByteListHandler extends d.f.b.d_2 implements d.f.a.a_2<List<? extends Byte>, d.d_2> {
    public final ByteQueue owner;

    public ByteListHandler(ByteQueue byteQueue, byte[] bytes, int i) {
        super(1);
        this.owner = byteQueue;
    }

    @Override
    public Object a(Object o) {
        List list = (List) o;
        // A null list never reaches the queue and the call throws instead. Otherwise the whole
        // list is enqueued on the owner.
        if (list != null) {
            ByteQueue.enqueueAll(this.owner, list);
        } else {
            d.f.b.c_2.a("it");
            throw null;
        }
        return d.d_2.a;
    }
}
