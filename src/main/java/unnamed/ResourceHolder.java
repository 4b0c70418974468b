package unnamed;

/**
 * Anchor class for getResourceAsStream: paths starting with '/' resolve from the archive root.
 */
final class ResourceHolder {
}
