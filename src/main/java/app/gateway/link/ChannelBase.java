/*
 * Empty abstract base type with no members of its own.
 */
package app.gateway.link;

public abstract class ChannelBase {
}
