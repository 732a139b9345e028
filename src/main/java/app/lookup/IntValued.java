/*
 * Supplies the int key under which EnumLookup indexes each enum constant.
 */
package app.lookup;

/**
 * EnumLookupのキーとなる値を提供する<br>
 */
public interface IntValued {
	int getValue();
}
