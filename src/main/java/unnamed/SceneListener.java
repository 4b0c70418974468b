/*
 * Declares one callback, onSceneChanged, which implementers receive with a Form.
 */
package unnamed;

public interface SceneListener {

    void onSceneChanged(Form scene);
}
