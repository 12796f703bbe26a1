package unnamed;

/**
 * What controls a Dismissible.
 */
public interface Controller {
}
