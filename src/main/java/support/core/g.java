package support.core;

/**
 * Declares no members, so it carries no state or behaviour.
 */
public class g {
}
