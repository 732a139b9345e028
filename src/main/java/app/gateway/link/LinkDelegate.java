/*
 * Receiver of connection, disconnection, error and enabled-state events.
 */
package app.gateway.link;

/**
 * 接続イベントの通知先のインターフェース
 */
public interface LinkDelegate {

    public void onConnected();

    public void onDisconnected();

    public void onError();

    public void onEnabledChanged(boolean enabled);
}
