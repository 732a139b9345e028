package d.h;

/**
 * Superclass of the string helpers in d_2; it adds nothing of its own.
 */
public class c_2 {
}
