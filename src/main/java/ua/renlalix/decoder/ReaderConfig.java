package ua.renlalix.decoder;

/**
 * Marker type with no members; getConfig returns the config as this.
 */
public interface ReaderConfig {
}
