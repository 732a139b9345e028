package app.gateway.link;

/**
 * The Bluetooth link. No Bluetooth radio is driven: its service binds, holds no link and reports
 * every write as not connected.
 */
public class BluetoothService extends BaseService {
    public String errorMessage;

    public class BluetoothBinder extends Binder {
        @Override
        public BaseService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new BluetoothBinder();
    }

    @Override
    public Success write(byte[] buf, int offset, int length) {
        return Success.NOT_CONNECT;
    }
}
