/*
 * Stand-in for ML Kit's context object that model helpers are built with (ML Kit can't be had
 * here): only the type.
 */
package app.mlkit;

public class ModelStore {
}
