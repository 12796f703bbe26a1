package unnamed;

/**
 * What an ObservableList belongs to.
 */
public interface ListOwner {
}
